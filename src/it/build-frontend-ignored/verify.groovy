assert !new File(basedir, 'src/main/webapp/node_modules').exists()
