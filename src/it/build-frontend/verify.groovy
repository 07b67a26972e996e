assert new File(basedir, 'src/main/webapp/node_modules/is-number/package.json').exists()
