def reports = new File(basedir, 'docs/owasp').listFiles()
assert reports.length == 1 && reports[0].name ==~ /dependency-check-report-[-0-9]+\.html/
def html = reports[0].text
assert html.contains('commons-collections-3.2.1.jar') && html.contains('CVE-2015-7501') && html.contains('CVE-2015-6420')
assert !new File(basedir, 'target/dependency-check-report.html').exists()
