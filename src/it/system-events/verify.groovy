for (it in ['src/main/webapp/js/system-events.js', 'src/main/mobileapp/www/js/events.js']) {
  def js = new File(basedir, it).text
  assert js.contains('window.blockly.events.onLogin = blockly.app.Auth.do_login;')
  assert js.contains('window.blockly.events.onLoad = {};') && !js.contains('onSave')
}
