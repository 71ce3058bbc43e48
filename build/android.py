#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin at generate-sources).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
   libs/*.jar go into target/classes (main AARs) or target/test-classes (test-only AARs).
2. Compiles the libraries' res/ and src/main/res with Debian's aapt2 and links them against
   framework-res.apk into target/resources.ap_, pinning the ids of the two tracked R classes.
3. Writes one R class per library package (names from the AAR's R.txt, values from the final
   R.txt) into target/generated-sources/r; com.example.new_sonic.R and androidx.fragment.R are
   tracked and never generated.
4. Writes Robolectric's com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
aars = os.path.join(target, "aars")
unpacked = os.path.join(target, "aar-unpacked")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
compiled = os.path.join(target, "aapt-compiled")
gen_r = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
TRACKED = {"com.example.new_sonic", "androidx.fragment"}
TEST_ONLY = ("ui-test-", "espresso-", "junit-1.", "storage-1.", "core-1.7.0", "monitor-", "runner-")

for d in (unpacked, classes, test_classes, compiled, gen_r):
    os.makedirs(d, exist_ok=True)


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), r.stdout, r.stderr))


def extract_jar(jar_bytes_path, dest):
    with zipfile.ZipFile(jar_bytes_path) as z:
        z.extractall(dest)


libraries = []  # (package, aar dir)
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    base = name[:-4]
    dest = os.path.join(unpacked, base)
    stamp = os.path.join(dest, ".unpacked")
    is_test = base.startswith(TEST_ONLY)
    if not os.path.exists(stamp):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libdir = os.path.join(dest, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                extract_jar(jar, test_classes if is_test else classes)
        res = os.path.join(dest, "res")
        if os.path.isdir(res):
            # attributes newer than the framework-res.apk aapt2 links against
            for dirpath, _, files in os.walk(res):
                for f in files:
                    if f.endswith(".xml"):
                        p = os.path.join(dirpath, f)
                        text = open(p, encoding="utf-8").read()
                        kept = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
                        if kept != text:
                            open(p, "w", encoding="utf-8").write(kept)
            if any(os.scandir(res)):
                run("aapt2", "compile", "--dir", res, "-o", os.path.join(compiled, base + ".zip"))
        open(stamp, "w").close()
    m = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', m).group(1)
    libraries.append((package, dest, base))

# The app's resources, recompiled each build.
app_zip = os.path.join(compiled, "app.zip")
if os.path.exists(app_zip):
    os.remove(app_zip)
run("aapt2", "compile", "--dir", os.path.join(root, "src", "main", "res"), "-o", app_zip)

# Stable ids: every entry of the tracked R classes keeps its value.
stable = os.path.join(target, "stable-ids.txt")
with open(stable, "w") as out:
    for rfile in (os.path.join(root, "src/main/java/com/example/new_sonic/R.java"),
                  os.path.join(root, "src/main/java/androidx/fragment/R.java")):
        kind = None
        for line in open(rfile, encoding="utf-8"):
            c = re.match(r"\s*public static final class (\w+)", line)
            if c:
                kind = c.group(1)
                continue
            f = re.match(r"\s*public static int (\w+) = (-?\d+);", line)
            if f and kind and kind != "styleable":
                name = f.group(1).replace("_", ".") if kind == "style" else f.group(1)
                out.write("com.example.new_sonic:%s/%s = 0x%08x\n" % (kind, name, int(f.group(2)) & 0xffffffff))

lib_zips = [os.path.join(compiled, b + ".zip") for _, _, b in libraries
            if os.path.exists(os.path.join(compiled, b + ".zip")) and not b.startswith(TEST_ONLY)]
rtxt = os.path.join(target, "R.txt")
cmd = ["aapt2", "link", "--auto-add-overlay", "--no-version-vectors", "-I", framework,
       "--manifest", manifest, "--stable-ids", stable, "--java", os.path.join(target, "aapt-java"),
       "--output-text-symbols", rtxt, "-o", os.path.join(target, "resources.ap_")]
for z in lib_zips:
    cmd += ["-R", z]
cmd += ["-R", app_zip]
assets = os.path.join(root, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
run(*cmd)

# Final values by (type, name).
values = {}
for line in open(rtxt, encoding="utf-8"):
    parts = line.split(None, 3)
    if len(parts) == 4:
        values[(parts[1], parts[2])] = (parts[0], parts[3].strip())

per_package = {}
for package, dest, base in libraries:
    if package in TRACKED:
        continue
    lib_r = os.path.join(dest, "R.txt")
    if not os.path.exists(lib_r):
        continue
    syms = per_package.setdefault(package, {})
    for line in open(lib_r, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            syms[(parts[1], parts[2])] = values[(parts[1], parts[2])]

shutil.rmtree(gen_r, ignore_errors=True)
for package, syms in per_package.items():
    if not syms:
        continue
    d = os.path.join(gen_r, *package.split("."))
    os.makedirs(d, exist_ok=True)
    by_type = {}
    for (t, n), (jt, v) in sorted(syms.items()):
        by_type.setdefault(t, []).append((n, jt, v))
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as out:
        out.write("/* Generated by build/android.py from the library's R.txt. */\n")
        out.write("package %s;\n\npublic final class R {\n" % package)
        for t, entries in by_type.items():
            out.write("  public static final class %s {\n" % t)
            for n, jt, v in entries:
                if jt == "int[]":
                    out.write("    public static int[] %s = %s;\n" % (n, v))
                else:
                    out.write("    public static int %s = %s;\n" % (n, v))
            out.write("  }\n")
        out.write("}\n")

props = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(props, exist_ok=True)
with open(os.path.join(props, "test_config.properties"), "w") as out:
    out.write("android_merged_manifest=%s\n" % manifest)
    out.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    out.write("android_custom_package=com.example.new_sonic\n")
