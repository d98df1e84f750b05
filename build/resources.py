#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Puts the AARs' classes on the class path, makes their resources readable by Debian's aapt (v1),
compiles the app's resources with them so that every id the committed R classes name keeps its
number, writes R classes with the final ids for the other library packages, and tells Robolectric
where the resource apk and the manifest are.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
T = "target"
COMMITTED_R = {"com.brivaro.app": "src/main/java/com/brivaro/app/R.java",
               "androidx.cardview": "src/main/java/androidx/cardview/R.java",
               "androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java"}
# Type slots (the byte after 0x7f) of the committed ids, and free ones for the other types.
SLOTS = {"array": 3, "attr": 4, "color": 6, "dimen": 7, "drawable": 8, "id": 9, "layout": 0xc,
         "menu": 0xe, "mipmap": 0xf, "string": 0x12, "style": 0x13, "xml": 0x15}
FREE = {"anim": 2, "animator": 5, "bool": 0xa, "integer": 0xb, "interpolator": 0xd, "plurals": 0x10}
SPARE = [0x11, 0x14, 0x16, 0x17, 0x18, 0x19]
# Consumers before the libraries they depend on: the first resource folder wins.
FIRST = ["material", "appcompat-1", "appcompat-resources", "constraintlayout", "coordinatorlayout",
         "swiperefreshlayout", "recyclerview", "cardview", "viewpager2", "fragment", "activity"]
LAST = ["core-1"]


def order(name):
    for i, p in enumerate(FIRST):
        if name.startswith(p):
            return (0, i, name)
    for i, p in enumerate(LAST):
        if name.startswith(p):
            return (2, i, name)
    return (1, 0, name)


def unpack_classes(aar_dir, out):
    for j in glob.glob(aar_dir + "/classes.jar") + glob.glob(aar_dir + "/libs/*.jar"):
        with zipfile.ZipFile(j) as z:
            for n in z.namelist():
                if n.endswith(".class"):
                    z.extract(n, out)


def patch_res(res):
    """The smallest edits that let aapt v1 read a library's resources."""
    for d in glob.glob(res + "/*"):
        m = re.search(r"-v(\d+)", os.path.basename(d))
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    macros = {}
    values = glob.glob(res + "/values*/*.xml")
    for f in values:
        for name, text in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()):
            macros[name] = text
    for f in glob.glob(res + "/*/*.xml"):
        s = open(f).read()
        o = s
        s = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], s)
        if f in values:
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
            s = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", s)
            s = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", s)
            s = s.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            s = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        else:
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(f, "w").write(s)


def committed_ids():
    """(type, resource name) -> id, from the committed R classes."""
    ids = {}
    for path in COMMITTED_R.values():
        kind = None
        for line in open(path):
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.match(r"\s*public static int (\w+) = (\d+);", line)
            if m and kind != "styleable":
                name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
                ids[(kind, name)] = int(m.group(2))
    return ids


def aapt(res_dirs, symbols, apk):
    os.makedirs(symbols, exist_ok=True)
    gen = T + "/aapt-gen"
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-F", apk, "-m", "-J", gen, "--non-constant-id", "--output-text-symbols", symbols]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    table = {}
    for line in open(symbols + "/R.txt"):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        table[(typ, name)] = (kind, value)
    return table


def resource_name(typ, field, table):
    if typ != "style":
        return field
    for (t, n) in table:
        if t == "style" and n.replace(".", "_") == field:
            return n
    return field


def write_pins(table, pins):
    ids = committed_ids()
    pub, extra, used = [], [], {}
    for (typ, name), value in sorted(ids.items()):
        if typ == "id":
            extra.append('<item type="id" name="%s"/>' % name)
        elif (typ, name.replace(".", "_")) not in table:
            continue
        pub.append('<public type="%s" name="%s" id="0x%08x"/>' % (typ, name, value))
        used[typ] = max(used.get(typ, -1), value & 0xffff)
    # Every other type present needs one pin (an anchor) so none drifts into slot 0x01.
    spare = list(SPARE)
    for typ in sorted({t for (t, _) in table if t != "styleable"} - set(used)):
        slot = SLOTS.get(typ) or FREE.get(typ) or spare.pop(0)
        top = max([v & 0xffff for (t, _), v in ids.items() if t == typ] + [-1])
        names = sorted(resource_name(typ, n, table) for (t, n) in table if t == typ)
        free = [n for n in names if (typ, n) not in ids]
        pub.append('<public type="%s" name="%s" id="0x7f%02x%04x"/>' % (typ, free[0], slot, top + 1))
    os.makedirs(pins + "/values", exist_ok=True)
    with open(pins + "/values/public.xml", "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(extra), "\n".join(pub)))


def write_library_r(libs, table):
    packages = {}
    for lib in libs:
        r_txt = lib + "/R.txt"
        if not os.path.exists(r_txt):
            continue
        pkg = re.search(r'package="([^"]+)"', open(lib + "/AndroidManifest.xml").read()).group(1)
        if pkg in COMMITTED_R:
            continue
        names = packages.setdefault(pkg, set())
        for line in open(r_txt):
            kind, typ, name, _ = line.split(" ", 3)
            names.add((kind, typ, name))
    out = T + "/generated-sources/r"
    shutil.rmtree(out, ignore_errors=True)
    for pkg, names in packages.items():
        body = []
        for typ in sorted({t for (_, t, _) in names}):
            body.append("    public static final class %s {" % typ)
            for kind, t, name in sorted(n for n in names if n[1] == typ):
                value = table.get((t, name), (kind, "{ }" if kind == "int[]" else "0"))[1]
                body.append("        public static %s %s = %s;" % (kind, name, value))
            body.append("    }")
        d = out + "/" + pkg.replace(".", "/")
        os.makedirs(d, exist_ok=True)
        with open(d + "/R.java", "w") as f:
            f.write("package %s;\n\npublic final class R {\n%s\n}\n" % (pkg, "\n".join(body)))


def main():
    libs = []
    for scope, out in (("compile", T + "/classes"), ("test", T + "/test-classes")):
        for aar in sorted(glob.glob("%s/dependency/%s/*.aar" % (T, scope))):
            lib = T + "/aar/" + os.path.basename(aar)[:-4]
            if not os.path.isdir(lib):
                with zipfile.ZipFile(aar) as z:
                    z.extractall(lib)
                if os.path.isdir(lib + "/res"):
                    patch_res(lib + "/res")
            os.makedirs(out, exist_ok=True)
            unpack_classes(lib, out)
            if scope == "compile":
                libs.append(lib)
    libs.sort(key=lambda l: order(os.path.basename(l)))
    res_dirs = [l + "/res" for l in libs if os.path.isdir(l + "/res")]
    apk = T + "/resources.ap_"
    first = aapt(["src/main/res"] + res_dirs, T + "/symbols-unpinned", apk)
    write_pins(first, T + "/pins")
    table = aapt(["src/main/res", T + "/pins"] + res_dirs, T + "/symbols", apk)
    for (typ, name), value in committed_ids().items():
        found = table.get((typ, name.replace(".", "_")))
        if found and int(found[1], 16) != value:
            raise SystemExit("R.%s.%s is 0x%08x, not the committed 0x%08x" % (typ, name, int(found[1], 16), value))
    write_library_r(libs, table)
    cfg = T + "/test-classes/com/android/tools"
    os.makedirs(cfg, exist_ok=True)
    with open(cfg + "/test_config.properties", "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath(apk), os.path.abspath(MANIFEST), "com.brivaro.app"))


if __name__ == "__main__":
    main()
