def sources = new File(basedir, 'target/generated-sources/cxf/greeter/com/example/greeter')
assert new File(sources, 'GreeterPort.java').text.contains('greet(')
assert new File(sources, 'GreeterService.java').exists()
