def war = new java.util.zip.ZipFile(new File(basedir, 'target/persistence-xml-1.0.war'))
def path = 'WEB-INF/classes/META-INF/persistence.xml'
for (xml in [war.getInputStream(war.getEntry(path)).text, new File(basedir, 'target/persistence-xml-1.0/' + path).text]) {
  assert xml.contains('<property name="eclipselink.ddl-generation" value="drop-and-create-tables"/>') && !xml.contains('"none"')
  assert xml.contains('xmlns="http://xmlns.jcp.org/xml/ns/persistence" version="2.1"') && xml.contains('<class>app.entity.User</class>')
}
