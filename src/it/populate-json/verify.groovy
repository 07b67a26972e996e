def war = new java.util.zip.ZipFile(new File(basedir, 'target/populate-json-1.0.war')).entries()*.name
def exploded = []
new File(basedir, 'target/populate-json-1.0').eachFileRecurse { exploded << it.name }
for (names in [war, exploded]) {
  assert !names.any { it.endsWith('populate.json') } && names.any { it.endsWith('app.json') }
}
