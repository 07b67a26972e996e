def war = new java.util.zip.ZipFile(new File(basedir, 'target/compile-1.0.war'))
def text = { war.getEntry(it) ? war.getInputStream(war.getEntry(it)).text : new File(basedir, 'target/compile-1.0/' + it.substring(4)).text }
for (root in ['', 'dir:']) {
  def xml = text(root + 'META-INF/context.xml')
  assert xml.contains('jdbc:h2:mem:prod') && !xml.contains('general') && !xml.contains('jdbc/reports') && xml.contains('value="prod"')
  assert text(root + 'WEB-INF/classes/META-INF/persistence.xml').contains('value="create-tables"')
}
assert !war.getEntry('WEB-INF/classes/populate.json') && !new File(basedir, 'target/compile-1.0/WEB-INF/classes/populate.json').exists()
