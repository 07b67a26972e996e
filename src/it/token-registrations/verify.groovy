def lines = new File(basedir, 'target/classes/config/briletix/tokenRegistration.properties').readLines()
assert lines == ['name=app', 'port=8080', 'auth.url=https://auth.example.com', 'auth.retries=3', 'scopes.0=read', 'scopes.1=write']
