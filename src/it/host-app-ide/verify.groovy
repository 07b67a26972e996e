assert new File(basedir, 'target/host-app-ide-1.0/js/hostApp.js').text ==
    "window.hostApp = 'https://login.acme.test:8443/';\nwindow.disableServerCookies = true;"
assert !new File(basedir, 'src/main/webapp/js').exists()
