def html = new File(basedir, 'docs/owasp').listFiles()[0].text
def suppressed = { html.contains(it + '</a></b>&nbsp;&nbsp;<span class="suppressedLabel" >suppressed') }
assert html.contains('CVE-2015-6420') && !suppressed('CVE-2015-6420') && suppressed('CVE-2015-7501')
assert new File(basedir, 'target/briletix-owasp-suppression-file.xml').exists()
assert !new File(basedir, 'target/dependency-check-report.html').exists()
