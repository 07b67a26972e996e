assert new File(basedir, 'src/main/webapp/js/hostApp.js').text == "window.hostApp = '';"
assert new File(basedir, 'src/main/mobileapp/www/js/hostApp.js').text == "window.hostApp = '../';"
