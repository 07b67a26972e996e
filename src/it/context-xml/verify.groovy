def xml = new File(basedir, 'target/context-xml-1.0/META-INF/context.xml').text
assert xml.contains('<Resource auth="Container" name="jdbc/main" type="javax.sql.DataSource" url="jdbc:h2:mem:prod"/>')
assert !xml.contains('general') && !xml.contains('jdbc/reports') && !xml.contains('profile=') && !xml.contains('first')
assert xml.contains('<Parameter name="app.profile" value="prod"/>') && xml.count('app.mode') == 1
for (it in ['src/main/webapp', 'target/context-xml-1.0']) {
  assert new File(basedir, it + '/js/hostApp.js').text.startsWith("window.hostApp = 'https://auth.example.com:8443/';")
}
