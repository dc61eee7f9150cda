// Stand-in server for the app's remote endpoints (tests and local runs): makes its TLS key pair and
// a trust store holding its certificate, in target/stub-server (gmavenplus, phase generate-test-resources).
// The certificate names every host of stubs/server/hosts (SAN). Nothing here is committed.
def dir = new File(project.properties['stub.server.dir']), hosts = new File(project.basedir, 'stubs/server/hosts')
def pass = project.properties['stub.server.password']
def ks = new File(dir, 'server.p12'), ts = new File(dir, 'truststore.p12'), crt = new File(dir, 'server.crt')
if (ts.file && ks.file && ts.lastModified() >= hosts.lastModified()) return
dir.mkdirs(); [ks, ts, crt].each { it.delete() }
def names = hosts.readLines().collect { it.replaceAll(/#.*/, '').trim() }.findAll { it }
        .collectMany { it.split(/\s+/).drop(1).toList() } - ['localhost']
def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
def run = { List args ->
    def p = new ProcessBuilder([keytool] + args).redirectErrorStream(true).start()
    def out = p.inputStream.getText('UTF-8')
    if (p.waitFor() != 0) throw new IllegalStateException('keytool ' + args[0] + ': ' + out)
}
run(['-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
     '-dname', 'CN=stub-server', '-ext', 'SAN=' + names.collect { 'dns:' + it }.join(','),
     '-keystore', ks.path, '-storetype', 'PKCS12', '-storepass', pass])
run(['-exportcert', '-alias', 'stub', '-keystore', ks.path, '-storepass', pass, '-rfc', '-file', crt.path])
run(['-importcert', '-noprompt', '-alias', 'stub', '-file', crt.path, '-keystore', ts.path,
     '-storetype', 'PKCS12', '-storepass', pass])
log.info('stub server: TLS certificate for ' + names.size() + ' hosts in ' + dir)
