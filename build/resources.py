#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1) for the Maven build.

Run by exec-maven-plugin in generate-sources, from the project folder, after copy-dependencies has
put the AARs under target/aar (main) and target/aar-test (main and test). It
- unpacks each AAR, puts its classes on the class path (target/classes, or target/test-classes
  for test-only AARs) and rewrites its res/ into a form aapt v1 accepts;
- pins the ids of src/main/java/com/sysano/app/R.java with a generated public.xml and fails the
  build when the linked table gives any of them another id;
- links everything into target/resources.ap_, compiles the library R classes with the final ids,
  and writes Robolectric's com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.sysano.app"
TYPE_IDS = {"anim": 0x02, "attr": 0x03, "animator": 0x04, "color": 0x05, "bool": 0x06,
            "drawable": 0x07, "dimen": 0x08, "id": 0x09, "integer": 0x0a, "interpolator": 0x0b,
            "layout": 0x0c, "mipmap": 0x0d, "plurals": 0x0e, "raw": 0x0f, "string": 0x10, "style": 0x11,
            "xml": 0x13}


def unpack(folder, classes):
    """Unzips every AAR of folder once; returns {name: unpacked dir}."""
    out = {}
    for f in sorted(os.listdir(folder)):
        if not f.endswith(".aar"):
            continue
        d = os.path.join(T, "aar-x", f[:-4])
        out[f[:-4]] = d
        if os.path.exists(os.path.join(d, ".done")):
            continue
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(folder, f)) as z:
            z.extractall(d)
        jars = [os.path.join(d, "classes.jar")] if os.path.exists(os.path.join(d, "classes.jar")) else []
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for j in jars:
            with zipfile.ZipFile(j) as z:
                for n in z.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF/"):
                        z.extract(n, classes)
        open(os.path.join(d, ".done"), "w").close()
    return out


def version_of(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def rewrite_res(src, dst, macros):
    """Copies one library's res/ into dst in a form that aapt v1 (framework API 29) accepts."""
    for folder in os.listdir(src):
        if version_of(folder) > 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            for k, v in macros.items():
                text = text.replace("@macro/" + k + "<", v + "<").replace('"@macro/' + k + '"', '"' + v + '"')
            if folder.startswith("values"):
                text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', "", text)
                text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
                text = re.sub(r"<declare-styleable.*?</declare-styleable>", fix_styleable, text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(d, "w", encoding="utf-8").write(text)


def fix_styleable(m):
    seen, out = set(), []
    for part in re.split(r"(?=<attr\b)", m.group(0)):
        a = re.match(r'<attr\b[^>]*?name="([^"]*)"', part)
        if a:
            if a.group(1) in seen:
                part = re.sub(r"^<attr\b[^>]*?/>", "", part, flags=re.S)
            seen.add(a.group(1))
            if a.group(1).startswith("android:"):
                part = re.sub(r'^(<attr\b[^>]*?) format="[^"]*"', r"\1", part)
        out.append(part)
    return "".join(out)


def app_ids():
    """(type, name, id) for every field of the app's R.java."""
    text = open("src/main/java/com/sysano/app/R.java", encoding="utf-8").read()
    out = []
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n  \}", text, re.S):
        for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
            out.append((block.group(1), name.replace("_", ".") if block.group(1) == "style" else name, int(value, 16)))
    return out


def first_names(res_dirs):
    """One resource name of each type the libraries bring, to pin each type's id."""
    found = {}
    for res in res_dirs:
        for folder in sorted(os.listdir(res)):
            kind = folder.split("-")[0]
            if kind in TYPE_IDS and kind != "values":
                for n in sorted(os.listdir(os.path.join(res, folder))):
                    found.setdefault(kind, n.split(".")[0])
            if kind == "values":
                for n in sorted(os.listdir(os.path.join(res, folder))):
                    text = open(os.path.join(res, folder, n), encoding="utf-8").read()
                    for t, name in re.findall(r'<(bool|dimen|integer|attr) name="([^":]+)"', text):
                        found.setdefault(t, name)
                    for name in re.findall(r'<item type="id" name="([^"]+)"', text):
                        found.setdefault("id", name)
    return found


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    main_aars = unpack(os.path.join(T, "aar"), classes)
    test_aars = {k: v for k, v in unpack(os.path.join(T, "aar-test"), test_classes).items() if k not in main_aars}
    lib_res = []
    for name, d in sorted(main_aars.items()):
        if not os.path.isdir(os.path.join(d, "res")):
            continue
        dst = os.path.join(T, "res-lib", name)
        if not os.path.exists(dst):
            macros = {}
            for v in os.listdir(os.path.join(d, "res")):
                if v.startswith("values"):
                    for f in os.listdir(os.path.join(d, "res", v)):
                        macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>',
                                                 open(os.path.join(d, "res", v, f), encoding="utf-8").read()))
            rewrite_res(os.path.join(d, "res"), dst, macros)
        lib_res.append(dst)

    extra = os.path.join(T, "res-extra", "values")
    os.makedirs(extra, exist_ok=True)
    ids = app_ids()
    pins = list(ids)
    pins.append(("attr", "materialIconButtonStyle", 0x7f0302ce))
    have = {t for t, _, _ in pins}
    for t, n in first_names(lib_res).items():
        if t not in have:
            pins.append((t, n, 0x7f000000 | TYPE_IDS[t] << 16))
    with open(os.path.join(extra, "public.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.write('  <attr name="android_lStar" format="float"/>\n')
        for t, n, i in pins:
            f.write(f'  <public type="{t}" name="{n}" id="0x{i:08x}"/>\n')
        f.write("</resources>\n")

    manifest = os.path.join(T, "AndroidManifest.xml")
    text = open("src/main/AndroidManifest.xml").read().replace("${applicationId}", PACKAGE)
    # attributes newer than framework-res API 29 are kept in the source manifest but not given to aapt
    text = re.sub(r'\s+android:(localeConfig|dataExtractionRules)="[^"]*"', "", text)
    open(manifest, "w").write(text)
    symbols = os.path.join(T, "rtxt")
    os.makedirs(symbols, exist_ok=True)
    os.makedirs(os.path.join(T, "assets"), exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-S", "src/main/res", "-S", os.path.dirname(extra)]
    for r in lib_res:
        cmd += ["-S", r]
    cmd += ["-F", os.path.join(T, "resources.ap_"), "-J", symbols, "--output-text-symbols", symbols]
    subprocess.run(cmd, check=True)

    table, styleables = {}, {}
    for line in open(os.path.join(symbols, "R.txt")):
        kind, t, name, value = line.rstrip("\n").split(" ", 3)
        (styleables if kind == "int[]" or t == "styleable" else table)[(t, name)] = value
    wrong = [(t, n, hex(i)) for t, n, i in ids if table.get((t, n.replace(".", "_"))) != f"0x{i:08x}"]
    if wrong:
        sys.exit("R.java ids not in the resource table as given: %s" % wrong)

    gen = os.path.join(T, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    sources = []
    for name, d in sorted(main_aars.items()):
        rtxt = os.path.join(d, "R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        types = {}
        for line in open(rtxt):
            kind, t, n, value = line.rstrip("\n").split(" ", 3)
            v = (styleables if kind == "int[]" or t == "styleable" else table).get((t, n))
            if v is None:
                v = "{}" if kind == "int[]" else "0"
            types.setdefault(t, []).append(f"    public static {kind} {n} = {v};")
        path = os.path.join(gen, *pkg.split("."), "R.java")
        if path in sources:
            continue
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write(f"package {pkg};\npublic final class R {{\n")
            for t, lines in types.items():
                f.write(f"  public static final class {t} {{\n" + "\n".join(lines) + "\n  }\n")
            f.write("}\n")
        sources.append(path)
    subprocess.run(["javac", "-nowarn", "-d", classes] + sources, check=True)

    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    here = os.path.abspath(T)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={here}/AndroidManifest.xml\n"
                f"android_merged_assets={here}/assets\n"
                f"android_resource_apk={here}/resources.ap_\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
