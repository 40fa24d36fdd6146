#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin at generate-sources).

1. Unpacks each library AAR (copied by maven-dependency-plugin into target/aars): its classes.jar and
   libs/*.jar go into target/classes, its res/ is compiled by aapt2 (without res/*-v3x folders and the
   android:lStar lines, which Debian's Android 10 framework can't link).
2. Compiles src/main/res, links everything against /usr/share/android-framework-res/framework-res.apk
   into target/android/resources.apk, holding the ids of the hand-written R.java as stable ids, and fails
   if the apk gives any resource another id.
3. Writes each library's R class (values from the link) for javac, and the test_config.properties that
   Robolectric reads.
4. Copies src/main/java into target/app-src without the files the pom leaves out of the build.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
WORK = os.path.join(T, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.pelsatia.caroke"
MIN_SDK, TARGET_SDK = "21", "34"


def aapt2(*args):
    if subprocess.run(["aapt2", *args]).returncode != 0:
        sys.exit(f"aapt2 {args[0]} failed")


def unpack_libraries():
    classes = os.path.join(T, "classes")
    libs = []
    for name in sorted(os.listdir(os.path.join(T, "aars"))):
        if not name.endswith(".aar"):
            continue
        base = name[:-4]
        d = os.path.join(WORK, "aar", base)
        flat = os.path.join(WORK, "res", base + ".zip")
        stamp = os.path.join(d, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(T, "aars", name)) as z:
                z.extractall(d)
            libdir = os.path.join(d, "libs")
            jars = [os.path.join(d, "classes.jar")] + (
                [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
                if os.path.isdir(libdir) else [])
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for m in z.namelist():
                            if m == "module-info.class" or m.startswith("META-INF/versions/") or \
                                    re.match(r"META-INF/[^/]+\.(MF|SF|RSA|DSA|EC)$", m):
                                continue
                            z.extract(m, classes)
            res = os.path.join(d, "res")
            if os.path.isdir(res):
                for sub in os.listdir(res):
                    if re.search(r"-v3[0-9]", sub):
                        shutil.rmtree(os.path.join(res, sub))
                values = os.path.join(res, "values", "values.xml")
                if os.path.exists(values):
                    with open(values, encoding="utf-8") as f:
                        kept = [l for l in f if "android:lStar" not in l]
                    with open(values, "w", encoding="utf-8") as f:
                        f.writelines(kept)
                os.makedirs(os.path.dirname(flat), exist_ok=True)
                aapt2("compile", "--dir", res, "-o", flat)
            open(stamp, "w").close()
        if os.path.exists(flat):
            libs.append((base, d, flat))
    return libs


def r_java_ids():
    """(type, name) -> id, read off the hand-written R.java."""
    ids, kind = {}, None
    with open(os.path.join(ROOT, "src/main/java/com/pelsatia/caroke/R.java"), encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+) \{", line)
            if m and m.group(1) != "R":
                kind = m.group(1)
            m = re.search(r"int (\w+)=(0x[0-9a-fA-F]+);", line)
            if m:
                name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
                ids[(kind, name)] = int(m.group(2), 16)
    return ids


def link(libs):
    app = os.path.join(WORK, "app.zip")
    if os.path.exists(app):
        os.remove(app)
    aapt2("compile", "--dir", os.path.join(ROOT, "src/main/res"), "-o", app)
    ids = r_java_ids()
    stable = os.path.join(WORK, "stable-ids.txt")
    with open(stable, "w") as f:
        for (kind, name), value in sorted(ids.items()):
            f.write(f"{PACKAGE}:{kind}/{name} = 0x{value:08x}\n")
    # Android 10's framework lacks the newer attributes (API 31+): the link reads a copy without them,
    # Robolectric the manifest as written.
    manifest = os.path.join(WORK, "AndroidManifest.xml")
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8") as f:
        text = re.sub(r'\s+android:(dataExtractionRules|localeConfig)="[^"]*"', "", f.read())
    with open(manifest, "w", encoding="utf-8") as f:
        f.write(text)
    apk = os.path.join(WORK, "resources.apk")
    rtxt = os.path.join(WORK, "R.txt")
    args = ["link", "-o", apk, "-I", FRAMEWORK, "--manifest", manifest,
            "--min-sdk-version", MIN_SDK, "--target-sdk-version", TARGET_SDK, "--auto-add-overlay",
            "--no-version-vectors", "--stable-ids", stable, "--output-text-symbols", rtxt]
    for _, _, flat in libs:
        args += ["-R", flat]
    args += ["-R", app]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        args += ["-A", assets]
    aapt2(*args)
    linked = read_rtxt(rtxt)
    wrong = []
    for (kind, name), value in ids.items():
        got = linked.get((kind, name.replace(".", "_")))
        if got is None or int(got[1], 16) != value:
            wrong.append(f"{kind}/{name}: R.java 0x{value:08x}, apk {got[1] if got else 'missing'}")
    if wrong:
        sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(wrong))
    return linked


def read_rtxt(path):
    """(type, name) -> (java type, value text) of an R.txt."""
    out = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def library_r_classes(libs, linked):
    gen = os.path.join(T, "generated-sources", "library-r")
    shutil.rmtree(gen, ignore_errors=True)
    done = set()
    for _, d, _ in libs:
        rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
        if not (os.path.exists(rtxt) and os.path.exists(manifest)):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if pkg in done or pkg == PACKAGE:
            continue
        done.add(pkg)
        kinds = {}
        for (kind, name) in read_rtxt(rtxt):
            if (kind, name) in linked:
                kinds.setdefault(kind, []).append(name)
        out = [f"package {pkg};", "", "public final class R {"]
        for kind, names in sorted(kinds.items()):
            out.append(f"  public static final class {kind} {{")
            for name in sorted(names):
                jtype, value = linked[(kind, name)]
                if jtype == "int[]":
                    out.append(f"    public static final int[] {name} = {value};")
                else:
                    out.append(f"    public static int {name} = {value};")
            out.append("  }")
        out.append("}")
        path = os.path.join(gen, *pkg.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            f.write("\n".join(out) + "\n")


def robolectric_config():
    path = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(WORK, 'resources.apk')}\n"
                f"android_custom_package={PACKAGE}\n")


def app_sources(excluded):
    """Copies src/main/java into target/app-src, leaving out what the pom names (paths below
    src/main/java, a folder ending in /, and !path for a file of such a folder that is built)."""
    src, dst = os.path.join(ROOT, "src/main/java"), os.path.join(T, "app-src")
    kept = {e[1:] for e in excluded if e.startswith("!")}
    shutil.rmtree(dst, ignore_errors=True)
    for dirpath, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(dirpath, name), src)
            if rel not in kept and any(rel == e or (e.endswith("/") and rel.startswith(e)) for e in excluded):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(dst, rel))


if __name__ == "__main__":
    excluded = [e.strip() for e in (sys.argv[1] if len(sys.argv) > 1 else "").split(",") if e.strip()]
    libs = unpack_libraries()
    linked = link(libs)
    library_r_classes(libs, linked)
    robolectric_config()
    app_sources(excluded)
