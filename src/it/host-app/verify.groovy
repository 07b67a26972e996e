for (it in ['src/main/webapp', 'src/main/mobileapp/www', 'target/host-app-1.0']) {
  assert new File(basedir, it + '/js/hostApp.js').text ==
      "window.hostApp = 'https://api.example.com/';\nwindow.disableServerCookies = true;"
}
