def sources = new File(basedir, 'target/generated-sources')
assert new File(sources, 'pets/src/main/java/com/example/pets/api/DefaultApi.java').text.contains('listPets')
assert new File(sources, 'pets/src/main/java/com/example/pets/model/PetModel.java').exists()
def orders = []
new File(sources, 'orders/src/main/java').eachFileRecurse { if (it.name.endsWith('Api.java')) orders << it.text }
assert orders.any { it.contains('clearOrders') }
