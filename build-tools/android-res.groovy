// Android build steps for Maven without the Android SDK (gmavenplus, phase generate-sources).
// Never write a dollar sign followed by a brace in here: when inlined in the pom, Maven would interpolate it.
import java.util.zip.ZipFile
import groovy.io.FileType
def P = project.properties, bd = new File(project.build.directory)
def aapt = P['android.aapt'] ?: 'aapt', fwRes = P['android.framework.res']
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml'), srcManifest = manifest
def appRes = new File(project.basedir, 'src/main/res'), assets = new File(project.basedir, 'src/main/assets')
def genDir = new File(bd, 'generated-sources/android-r'), apk = new File(bd, 'resources.ap_')
project.addCompileSourceRoot(genDir.path)
if (!new File(fwRes).file) throw new IllegalStateException('missing ' + fwRes + ': apt-get install -y aapt android-framework-res')

def unzip = { File zip, File dest -> new ZipFile(zip).withCloseable { zf -> zf.entries().findAll { !it.directory }.each { e ->
    def f = new File(dest, e.name); f.parentFile.mkdirs(); zf.getInputStream(e).withCloseable { i -> f.withOutputStream { o -> o << i } } } } }
def run = { List cmd -> def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start(); def out = p.inputStream.getText('UTF-8'); [p.waitFor(), out] }
def xmlFiles = { File d -> def l = []; if (d.directory) d.eachFileRecurse(FileType.FILES) { if (it.name.endsWith('.xml')) l << it }; l }
def pkgOf = { File m -> def mm = (m.getText('UTF-8') =~ /<manifest[^>]*?\spackage="([^"]+)"/); mm.find() ? mm.group(1) : null }

// aapt v1 (Android 10) rejects some aapt2-era syntax used by current AARs: rewrite it 1:1 (same meaning).
def MACRO = ~/(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/
def patchRes = { File res ->
    def xmls = xmlFiles(res), macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f -> def m = (f.getText('UTF-8') =~ MACRO); while (m.find()) macros[m.group(1)] = m.group(2).trim() }
    def expand = { String s -> s.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros.containsKey(n) ? macros[n] : all } }
    5.times { new ArrayList(macros.keySet()).each { k -> macros[k] = expand(macros[k]) } }
    xmls.each { f ->
        def t = f.getText('UTF-8'), o = t
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(MACRO, '')                                                         // <macro> (material >= 1.9)
                 .replaceAll(/<id\s+name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>') // <id> (savedstate >= 1.1, lifecycle >= 2.4)
                 .replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*\/>/, '<attr name="$1"/>') // format on android: attrs (constraintlayout)
                 .replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*\/>/, '<attr name="$1"/>')
                 .replaceAll(/<dimen\s+name="([^"]+)">\s*(-?[0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen">$2</item>') // % dimens (material >= 1.6)
        } else t = t.replace('"@id/', '"@+id/')                                               // forward @id refs (material, ConstraintLayout layouts)
        t = expand(t)
        if (t != o) f.setText(t, 'UTF-8')
    }
}

// 1. unpack every type=aar artifact once; 2. put classes.jar + libs/*.jar on the class path. Maven rebuilds
// project.artifacts per mojo from the *resolved* set, so extend that (same scope as the AAR).
def libs = [], resolved = new LinkedHashSet(project.artifacts)
def jarHandler = new org.apache.maven.artifact.handler.DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(bd, 'aar/' + a.groupId + '_' + a.artifactId), stamp = new File(dir, '.stamp'), sig = a.version + ' ' + a.file.length()
    if (!stamp.file || stamp.text != sig) { dir.deleteDir(); unzip(a.file, dir); patchRes(new File(dir, 'res')); stamp.text = sig }
    libs << [art: a, dir: dir]
    def jars = [new File(dir, 'classes.jar')] + ((new File(dir, 'libs').listFiles() ?: []) as List).findAll { it.name.endsWith('.jar') }
    jars.findAll { it.file }.eachWithIndex { j, i ->
        def x = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', 'aar-classes' + i, jarHandler)
        x.file = j; resolved << x
    }
}
project.setResolvedArtifacts(resolved)
def mainLibs = libs.findAll { it.art.scope != 'test' }

// AGP-8 manifests have no package attribute: inject the android.namespace property
if (!pkgOf(manifest)) {
    if (!P['android.namespace']) throw new IllegalStateException(manifest.toString() + ' has no package attribute: set property android.namespace')
    def m2 = new File(bd, 'android-manifest/AndroidManifest.xml'); m2.parentFile.mkdirs()
    def txt = manifest.getText('UTF-8').replaceFirst(/<manifest\b/, '<manifest package="' + P['android.namespace'] + '"')
    if (!m2.file || m2.getText('UTF-8') != txt) m2.setText(txt, 'UTF-8')
    manifest = m2
}
def appPkg = pkgOf(manifest)

// up to date? (sources: manifest, src/main/res, the AAR set, the pom)
def srcFiles = [srcManifest, project.file]; if (appRes.directory) appRes.eachFileRecurse(FileType.ANY) { srcFiles << it }
def newest = srcFiles.collect { it.lastModified() }.max(), resStamp = new File(bd, 'resources.stamp')
def resSig = libs.collect { it.art.toString() }.join('\n') + '\n' + fwRes
if (apk.file && resStamp.file && resStamp.text == resSig && apk.lastModified() >= newest && genDir.directory) { log.info('android-res: up to date'); return }

// app res: patched copy (aapt v1 also rejects forward @id references in the app's own layouts)
def appResCopy = new File(bd, 'android-app-res'); appResCopy.deleteDir()
if (appRes.directory) { appRes.eachFileRecurse(FileType.FILES) { f -> def t = new File(appResCopy, appRes.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs(); t.bytes = f.bytes }; patchRes(appResCopy) }
def resDirs = ([appResCopy] + mainLibs.collect { new File(it.dir, 'res') }).findAll { it.directory }   // first -S wins

// 3. framework resources newer than API 29 that the res refer to (android:lStar, @android:color/system_*, ...):
// compile a stub 'android' package with their real IDs (from android-all's android.R) and pass it as 2nd -I
def fwPublic = [] as Set
def dm = (run([aapt, 'dump', 'resources', fwRes])[1] =~ /spec resource 0x[0-9a-f]+ android:(\w+)\/([\w.]+): flags=0x([0-9a-f]+)/)
while (dm.find()) if ((Long.parseLong(dm.group(3), 16) & 0x40000000L) != 0) fwPublic << dm.group(1) + '/' + dm.group(2)
def used = [] as Set
resDirs.each { r -> xmlFiles(r).each { f -> def t = f.getText('UTF-8'), m
    m = (t =~ /[@?]android:(\w+)\/([\w.]+)/); while (m.find()) used << m.group(1) + '/' + m.group(2)
    m = (t =~ /(?:\?android:|\sandroid:|name="android:)(\w+)\b(?![\/.])/); while (m.find()) used << 'attr/' + m.group(1) } }
def includes = ['-I', fwRes], stubbed = []
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }?.file
if (androidAll) new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).withCloseable { cl ->
    def decl = [attr: { n -> '<attr name="' + n + '" format="' + ([lStar: 'float'][n] ?: 'reference|string|integer|float|boolean|color|dimension|fraction') + '"/>' },
                color: { n -> '<color name="' + n + '">#00000000</color>' }, dimen: { n -> '<dimen name="' + n + '">0dp</dimen>' },
                string: { n -> '<string name="' + n + '">stub</string>' }, integer: { n -> '<integer name="' + n + '">0</integer>' },
                bool: { n -> '<bool name="' + n + '">false</bool>' }, style: { n -> '<style name="' + n + '" parent=""/>' },
                drawable: { n -> '<drawable name="' + n + '">#00000000</drawable>' }]
    (used - fwPublic).sort().each { key ->
        def (type, name) = key.split('/'); Integer id = null
        try { id = cl.loadClass('android.R$' + type).getField(name.replace('.', '_')).getInt(null) } catch (Throwable ignored) { }
        if (id != null && decl[type]) stubbed << decl[type](name) + '<public type="' + type + '" name="' + name + '" id="0x' + Integer.toHexString(id) + '"/>'
    }
}
if (stubbed) {
    def sd = new File(bd, 'android-stub'); sd.deleteDir(); new File(sd, 'res/values').mkdirs()
    new File(sd, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(sd, 'res/values/public.xml').text = '<resources>\n' + stubbed.join('\n') + '\n</resources>\n'
    def r = run([aapt, 'package', '-f', '-x', '-M', new File(sd, 'AndroidManifest.xml'), '-S', new File(sd, 'res'), '-F', new File(sd, 'stub.apk')])
    if (r[0] != 0) throw new IllegalStateException('aapt (framework stub) failed:\n' + r[1])
    includes += ['-I', new File(sd, 'stub.apk')]
}

// 4. link: resources.ap_, app R.java (all symbols, like AGP non-namespaced), R.txt
genDir.deleteDir(); genDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-J', genDir, '-M', manifest] +
          (P['android.extraPackages'] ? ['--extra-packages', P['android.extraPackages']] : []) + [
           '--min-sdk-version', P['android.minSdk'] ?: '21', '--target-sdk-version', P['android.targetSdk'] ?: '34'] +
          resDirs.collectMany { ['-S', it] } + includes + ['--output-text-symbols', bd, '-F', apk] + (assets.directory ? ['-A', assets] : [])
def (rc, out) = run(cmd)
def msgs = out.readLines().findAll { it.trim() && !it.contains('Package not found for resource #0101') && !it.startsWith('ResourceType W') }
if (rc != 0) throw new IllegalStateException('aapt package failed (rc=' + rc + '):\n' + msgs.join('\n'))
if (msgs) log.warn('aapt: ' + msgs.take(20).join('\n'))

// library R classes: the symbols of each AAR's R.txt, with the final values from the app's R.txt
def appSyms = [:], byPkg = [:]
new File(bd, 'R.txt').eachLine { l -> def p = l.split(' ', 4); if (p.length == 4) appSyms[p[1] + ' ' + p[2]] = [p[0], p[3]] }
mainLibs.each { l ->
    def rt = new File(l.dir, 'R.txt'), mf = new File(l.dir, 'AndroidManifest.xml'), pkg = mf.file ? pkgOf(mf) : null
    if (pkg && pkg != appPkg && rt.file) rt.eachLine { ln -> def p = ln.split(' ', 4); if (p.length == 4) byPkg.get(pkg, [] as Set) << p[1] + ' ' + p[2] }
}
int gone = 0
byPkg.each { pkg, syms ->
    def sb = new StringBuilder('package ' + pkg + ';\n\npublic final class R {\n')
    syms.groupBy { it.split(' ')[0] }.sort().each { type, keys ->
        sb << '  public static final class ' + type + ' {\n'
        keys.sort().each { k -> def v = appSyms[k]; if (v) sb << '    public static final ' + v[0] + ' ' + k.split(' ')[1] + ' = ' + v[1] + ';\n' else gone++ }
        sb << '  }\n'
    }
    def f = new File(genDir, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.setText(sb.append('}\n').toString(), 'UTF-8')
}

// BuildConfig of the app package, as the Android build writes it
def bc = new File(genDir, appPkg.replace('.', '/') + '/BuildConfig.java'); bc.parentFile.mkdirs()
def buildType = P['android.buildType'] ?: 'release'
bc.setText('/**\n * Automatically generated file. DO NOT MODIFY\n */\npackage ' + appPkg + ';\n\npublic final class BuildConfig {\n' +
        '  public static final boolean DEBUG = ' + (buildType == 'debug') + ';\n' +
        '  public static final String APPLICATION_ID = "' + appPkg + '";\n' +
        '  public static final String BUILD_TYPE = "' + buildType + '";\n' +
        '  public static final int VERSION_CODE = ' + (P['android.versionCode'] ?: '1') + ';\n' +
        '  public static final String VERSION_NAME = "' + (P['android.versionName'] ?: '1.0') + '";\n}\n', 'UTF-8')

// 5. Robolectric build-system config (binary resources); target/generated-test-resources/android is a testResource dir
def cfg = new File(bd, 'generated-test-resources/android/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = 'android_resource_apk=' + apk.absolutePath + '\nandroid_merged_manifest=' + manifest.absolutePath +
        '\nandroid_merged_assets=' + assets.absolutePath + '\nandroid_custom_package=' + appPkg + '\n'
resStamp.text = resSig
log.info('android-res: ' + resDirs.size() + ' res dirs linked, ' + stubbed.size() + ' API>29 framework ids stubbed, R for ' + appPkg +
        ' + ' + byPkg.size() + ' library packages (' + gone + ' stale R.txt symbols skipped)')
