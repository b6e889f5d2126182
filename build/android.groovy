// Runs at generate-sources: puts each AAR's classes.jar on the class paths, and makes R.java and
// the resource apk with Debian's aapt.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarsDir = new File(target, 'aars')
def androidDir = new File(target, 'android')
def rDir = new File(target, 'generated-sources/r')
[aarsDir, androidDir, rDir].each { it.mkdirs() }

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                out.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
            }
        }
    }
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'jar'
handler.language = 'java'

def resDirs = []
def packages = []
def activities = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarsDir, "${a.artifactId}-${a.version}-aar")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(a.file, dir)
        // aapt v1 fixes: bare <id>, android:lStar, and folders for API 30 and up.
        def res = new File(dir, 'res')
        if (res.exists()) {
            res.eachDir { d ->
                def m = d.name =~ /-v(\d+)/
                if (m.find() && m.group(1).toInteger() >= 30) d.deleteDir()
            }
            res.eachFileRecurse { f ->
                if (!f.name.endsWith('.xml')) return
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                        .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                if (fixed != text) f.write(fixed, 'UTF-8')
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml').getText('UTF-8')
    def rtxt = new File(dir, 'R.txt')
    def pkg = (manifest =~ /package="([^"]+)"/)
    if (pkg.find() && rtxt.exists() && rtxt.length() > 0) packages << pkg.group(1)
    (manifest =~ /(?s)<activity\b[^>]*?(?:\/>|[^\/]>.*?<\/activity>)/).each { activities << it }
}

// The merged manifest: the app's own, plus the activities that the libraries declare.
def appManifest = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
def merged = appManifest.replace('</application>', activities.join('\n') + '\n</application>')
new File(androidDir, 'AndroidManifest.xml').write(merged, 'UTF-8')

def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(androidDir, 'AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', new File(base, 'src/main/assets').path,
        '-J', rDir.path, '-F', new File(androidDir, 'resources.ap_').path,
        '--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
project.addCompileSourceRoot(rDir.path)
// kotlin-maven-plugin lists src/main/java in its own sourceDirs; javac compiles only R.java.
project.compileSourceRoots.remove(new File(base, 'src/main/java').path)
