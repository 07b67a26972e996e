def list = new groovy.json.JsonSlurper().parse(new File(basedir, 'target/cacheable-resources-1.0/js/cacheableResources.json'))
assert list.containsAll(['./index.html', './css/app.css', './img/logo.png', 'css/app.css', 'js/app.js'])
assert list.any { it.startsWith('logic/a.blockly.js?') }
