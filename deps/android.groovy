// Build step of the deps module (run by gmavenplus in generate-sources).
// 1. Fetches each row of android-deps.txt (group:artifact:version:type[:test]) through Maven, without its
//    dependencies (the list is already the whole resolved set), and unpacks its classes into target/classes,
//    or target/test-classes for rows marked test (AARs: classes.jar and libs/*.jar). The app module sees
//    both folders as this module's classes and test-jar. Skipped while target/deps.stamp matches the list.
// 2. Copies each AAR's res, fixed for aapt 1 (API 29): ids as items; unknown android: attributes dropped,
//    or, inside a declare-styleable, declared as android_X so that its R.styleable field still exists.
// 3. Runs aapt on the app's manifest and res plus those res folders: R.java for the app and every AAR
//    package (compiled by this module), target/resources.ap_, and test_config.properties for Robolectric.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory), test = new File(project.build.testOutputDirectory)
def list = new File(project.basedir, 'android-deps.txt')
def manifest = new File(project.basedir.parentFile, 'src/main/AndroidManifest.xml')
def framework = '/usr/share/android-framework-res/framework-res.apk'
def resRoot = new File(target, 'aar-res'), packages = new File(target, 'aar-packages.txt')
def stamp = new File(target, 'deps.stamp')

def run = { List cmd ->
    def p = cmd*.toString().execute(), out = new StringBuilder()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd.take(2).join(' ')} failed:\n$out")
    out.toString()
}

// Unpacks a jar into dir; service files of several jars are joined, not overwritten.
def unjar = { InputStream input, File dir ->
    def zip = new ZipInputStream(input)
    for (def e = zip.nextEntry; e != null; e = zip.nextEntry) {
        def n = e.name
        if (e.directory || n.endsWith('module-info.class') || n.startsWith('META-INF/versions/')) continue
        def f = new File(dir, n)
        f.parentFile.mkdirs()
        def bytes = zip.readAllBytes()
        if (n.startsWith('META-INF/services/') && f.exists()) f << '\n' << bytes else f.bytes = bytes
    }
}

if (!stamp.exists() || stamp.text != list.text) {
    [classes, test, resRoot].each { it.deleteDir(); it.mkdirs() }
    def system = session.container.lookup(RepositorySystem)
    def pkgs = new LinkedHashSet()
    list.eachLine { row ->
        def (g, a, v, type, scope) = row.split(':') as List
        def request = new ArtifactRequest(new DefaultArtifact(g, a, type == 'aar' ? 'aar' : 'jar', v), project.remoteProjectRepositories, null)
        def file = system.resolveArtifact(session.repositorySession, request).artifact.file
        def dir = scope == 'test' ? test : classes
        if (type != 'aar') { file.withInputStream { unjar(it, dir) }; return }
        def aar = new ZipFile(file), res = new File(resRoot, "$g.$a")
        aar.entries().each { e ->
            if (e.name == 'classes.jar' || e.name ==~ /libs\/[^\/]+\.jar/) unjar(aar.getInputStream(e), dir)
            else if (e.name.startsWith('res/') && !e.directory) {
                def f = new File(res, e.name.substring(4))
                f.parentFile.mkdirs()
                f.bytes = aar.getInputStream(e).readAllBytes()
            }
        }
        if (res.exists()) pkgs << (aar.getInputStream(aar.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
        aar.close()
    }
    def known = (run(['aapt', 'dump', 'resources', framework]) =~ / android:(\w+\/[\w.]+):/).collect { it[1] } as Set
    def has = { type, name -> known.contains("${type ?: 'attr'}/$name") }
    resRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/<id (name="[^"]*")\s*\/>/, '<item type="id" $1/>')
                 .replaceAll(/(?s)<item name="android:(\w+)"\s*>.*?<\/item>/) { m, x -> has('attr', x) ? m : '' }
                 .replaceAll(/<(\w+)([^>]*)>\s*[@?]android:(?:(\w+)\/)?([\w.]+)\s*<\/\1>/) { m, tag, at, type, x -> has(type, x) ? m : '' }
                 .replaceAll(/<attr name="android:(\w+)"\s*\/>/) { m, x ->
                     has('attr', x) ? m : "<attr name=\"android_$x\" format=\"float|integer|reference|string|boolean|color|dimension\"/>" }
        } else {
            t = t.replaceAll(/\sandroid:(\w+)="[^"]*"/) { m, x -> has('attr', x) ? m : '' }
        }
        f.text = t
    }
    packages.text = pkgs.join(':')
    stamp.text = list.text
}

def gen = new File(target, 'generated-sources/r'), apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-I', framework,
           '-J', gen, '-F', apk, '-S', new File(manifest.parentFile, 'res')]
resRoot.listFiles().sort().each { cmd += ['-S', it] }
gen.mkdirs()
run(cmd + ['--extra-packages', packages.text])
project.addCompileSourceRoot(gen.path)
def config = new File(test, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$apk\n" +
        "android_custom_package=${(manifest.text =~ /package="([^"]+)"/)[0][1]}\n"
