for (it in ['src/main/webapp', 'target/blockly-js-1.0']) {
  def js = new File(basedir, it + '/js/blockly.js').text
  assert js.contains("window.timeZone = 'America/Sao_Paulo';") && js.contains('window.timeZoneOffset = -3;')
  assert js.contains("'en_us'") && js.contains("'pt_br'") && js.contains('"*":"pt_br"')
  assert js.count('<script') == 2 && js.contains("src='logic/a.blockly.js?") && js.contains("src='logic/b.blockly.js?")
}
// A second module in the same build gets its own app.config
def other = new File(basedir, 'other/src/main/webapp/js/blockly.js').text
assert other.contains("window.timeZone = 'Europe/Lisbon';") && other.contains('window.timeZoneOffset = 1;')
