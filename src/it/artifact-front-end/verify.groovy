import java.util.zip.ZipFile
def target = new File(basedir, 'target')
assert !new File(target, 'artifact-front-end-1.0.war').exists()
assert new ZipFile(new File(target, 'artifact-front-end-1.0.zip')).entries()*.name.every { !(it ==~ /(WEB-INF|META-INF|org)\/.*/) }
def docker = new ZipFile(new File(target, 'artifact-front-end-1.0-docker.zip'))
assert docker.entries()*.name.toSet() == ['Dockerfile', 'artifact-front-end-1.0.zip', 'run.sh', 'run.bat'].toSet()
def dockerfile = docker.getInputStream(docker.getEntry('Dockerfile')).text
assert dockerfile.contains('FROM nginx') && dockerfile.contains('unzip /tmp/artifact-front-end-1.0.zip') && !dockerfile.contains('443')
