def report = { dir -> new File(basedir, dir + 'docs/owasp').listFiles()[0].text }
def suppressed = { html, cve -> html.contains(cve + '</a></b>&nbsp;&nbsp;<span class="suppressedLabel" >suppressed') }
def html = report('')
assert html.contains('CVE-2015-6420') && !suppressed(html, 'CVE-2015-6420') && suppressed(html, 'CVE-2015-7501')
assert new File(basedir, 'target/briletix-owasp-suppression-file.xml').exists()
assert !new File(basedir, 'target/dependency-check-report.html').exists()
// A module takes its own local suppression file when the build starts from the parent directory
def app = report('app/')
assert suppressed(app, 'CVE-2015-6420') && !suppressed(app, 'CVE-2015-7501')
