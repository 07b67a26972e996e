import java.util.zip.ZipFile
def target = new File(basedir, 'target')
assert new ZipFile(new File(target, 'artifact-server-1.0.war')).entries()*.name.every { it ==~ /(WEB-INF|META-INF)\/.*/ }
def docker = new ZipFile(new File(target, 'artifact-server-1.0-docker.zip'))
def text = { docker.getInputStream(docker.getEntry(it)).text }
assert docker.entries()*.name.toSet() == ['Dockerfile', 'artifact-server-1.0.war', 'privkey.pem', 'fullchain.pem', 'run.sh', 'run.bat'].toSet()
assert text('privkey.pem').trim() == 'KEY' && text('fullchain.pem').trim() == 'CHAIN'
def dockerfile = text('Dockerfile')
['FROM tomcat', 'COPY artifact-server-1.0.war', 'TZ=UTC', 'MaxRAMPercentage=70', 'compression="on"', 'port="8443"',
 "window.hostApp = 'https://api.example.com/';", 'artifact="artifact-server" artifactVersion="1.0"'].each { assert dockerfile.contains(it) }
for (it in ['run.sh', 'run.bat']) { assert text(it).contains('docker build -t artifact-server:1.0 .') && text(it).contains('-p 8443:8443') }
