#!/usr/bin/env python3
"""The Android steps Maven can't express (there is no Gradle or Android SDK here).

Called by the pom at generate-sources: android_build.py <project dir> <target dir> <framework-res.apk>
1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes);
2. rewrites each AAR's res/ so that Debian's aapt v1 (API 29) reads it, then links the app's
   resources with them into target/resources.ap_;
3. writes the libraries' R classes from their R.txt with the linked ids and compiles them;
4. writes com/android/tools/test_config.properties, where Robolectric finds the resources.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

PROJECT, TARGET, FRAMEWORK = sys.argv[1:4]
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
MANIFEST = os.path.join(PROJECT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(PROJECT, "src/main/res")
APP_R = os.path.join(PROJECT, "src/main/java/com/melsara/agent/R.java")
RES_APK = os.path.join(TARGET, "resources.ap_")


def aars(kind):
    folder = os.path.join(TARGET, "aar", kind)
    return {f: os.path.join(folder, f) for f in sorted(os.listdir(folder)) if f.endswith(".aar")} \
        if os.path.isdir(folder) else {}


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name == "META-INF/MANIFEST.MF" or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if name.startswith("META-INF/services/") and os.path.exists(path):
                with open(path, "ab") as out:
                    out.write(b"\n" + jar.read(entry))
            else:
                with open(path, "wb") as out:
                    out.write(jar.read(entry))


def unpack_classes(paths, dest):
    stamp = os.path.join(dest, ".aar-classes")
    listing = "\n".join(sorted(paths))
    if os.path.exists(stamp) and open(stamp).read() == listing:
        return
    for path in paths:
        with zipfile.ZipFile(path) as aar:
            for name in aar.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unpack_jar(aar.read(name), dest)
    with open(stamp, "w") as out:
        out.write(listing)


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def rewrite_res(aar_path, dest, known):
    """Copies an AAR's res/ into dest in a form aapt v1 accepts; returns False when it has none."""
    with zipfile.ZipFile(aar_path) as aar:
        files = {n[4:]: aar.read(n) for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")}
    if not files:
        return False

    def too_new(folder):
        return any(q.startswith("v") and q[1:].isdigit() and int(q[1:]) > 29 for q in folder.split("-")[1:])

    files = {n: d for n, d in files.items() if not too_new(n.split("/")[0])}
    macros = {}
    for name, data in files.items():
        if name.endswith(".xml"):
            for key, value in re.findall(rb'<macro name="([^"]+)">(.*?)</macro>', data, re.S):
                macros[key.decode()] = value.decode().strip()
    missing = lambda m: m.group(0) if m.group(1) in known else ""
    for name, data in files.items():
        if name.endswith(".xml"):
            text = data.decode("utf-8")
            text = re.sub(r'<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                          lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
            text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', missing, text)
            text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', missing, text)
            text = re.sub(r'\s+android:(\w+)="[^"]*"', missing, text)
            text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = text.replace('"@id/', '"@+id/')
            data = text.encode("utf-8")
        path = os.path.join(dest, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as out:
            out.write(data)
    return True


def aapt_table(gen):
    """Reads aapt's R.java for the app package: {(type, name): id}."""
    table, kind = {}, None
    for line in open(os.path.join(gen, "com/melsara/agent/R.java"), encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
        if m and kind != "styleable":
            table[(kind, m.group(1))] = int(m.group(2), 16)
    return table


def check_app_r(table):
    kind, wrong = None, []
    for line in open(APP_R, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]+);", line)
        if m and (kind, m.group(1)) in table and table[(kind, m.group(1))] != int(m.group(2), 16):
            wrong.append(f"R.{kind}.{m.group(1)}")
    if wrong:
        sys.exit("resources not pinned to R.java's ids (see res/values/public.xml): " + ", ".join(wrong))


def library_r_sources(all_aars, table, out_dir):
    packages = {}
    for path in all_aars:
        with zipfile.ZipFile(path) as aar:
            if "R.txt" not in aar.namelist():
                continue
            package = re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode()
            packages.setdefault(package, []).extend(aar.read("R.txt").decode().splitlines())
    for package, lines in packages.items():
        fields, arrays, indexes = {}, {}, {}
        for line in lines:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            jtype, kind, name, value = parts
            if jtype == "int[]":
                arrays[name] = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
            elif kind == "styleable":
                indexes.setdefault(name, int(value))
            else:
                fields.setdefault(kind, {})[name] = table.get((kind, name), 0)
        classes = {k: [f"    public static int {n} = 0x{v:x};" for n, v in sorted(f.items())] for k, f in fields.items()}
        styleable = []
        owners = {}
        for index_name in indexes:
            matches = [a for a in arrays if index_name.startswith(a + "_")]
            if matches:
                owners.setdefault(max(matches, key=len), []).append(index_name)
        for array, ids in sorted(arrays.items()):
            names = {indexes[n]: n[len(array) + 1:] for n in owners.get(array, []) if indexes[n] < len(ids)}
            entries = []
            for i, raw in enumerate(ids):
                attr = names.get(i, "")
                real = raw if raw >> 24 == 0x01 else table.get(("attr", attr), 0)
                entries.append((real, attr))
            ordered = sorted(entries)
            styleable.append(f"    public static int[] {array} = {{ {', '.join(f'0x{v:x}' for v, _ in ordered)} }};")
            for position, (_, attr) in enumerate(ordered):
                if attr:
                    styleable.append(f"    public static int {array}_{attr} = {position};")
        classes["styleable"] = styleable
        body = "\n".join(f"  public static final class {k} {{\n" + "\n".join(v) + "\n  }" for k, v in sorted(classes.items()))
        folder = os.path.join(out_dir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as out:
            out.write(f"package {package};\n\npublic final class R {{\n{body}\n}}\n")


def main():
    main_aars, test_aars = aars("main"), aars("test")
    test_only = [p for f, p in test_aars.items() if f not in main_aars]
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    unpack_classes(list(main_aars.values()), CLASSES)
    unpack_classes(test_only, TEST_CLASSES)

    known = framework_attrs()
    lib_res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(lib_res_root, ignore_errors=True)
    lib_res = []
    for file_name, path in main_aars.items():
        dest = os.path.join(lib_res_root, file_name[:-4])
        if rewrite_res(path, dest, known):
            lib_res.append(dest)
    gen = os.path.join(TARGET, "aapt-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "-m", "-J", gen, "-M", MANIFEST,
               "-I", FRAMEWORK, "-F", RES_APK, "-S", APP_RES]
    for folder in lib_res:
        command += ["-S", folder]
    linked = subprocess.run(command, capture_output=True, text=True)
    if linked.returncode != 0:
        sys.exit("aapt failed:\n" + linked.stderr[-6000:])
    table = aapt_table(gen)
    check_app_r(table)

    r_src = os.path.join(TARGET, "library-r")
    shutil.rmtree(r_src, ignore_errors=True)
    library_r_sources(list(main_aars.values()), table, r_src)
    sources = [os.path.join(d, f) for d, _, fs in os.walk(r_src) for f in fs]
    subprocess.run(["javac", "-nowarn", "-d", CLASSES] + sources, check=True)

    config = os.path.join(TEST_CLASSES, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={RES_APK}\n"
                  "android_custom_package=com.melsara.agent\n")


main()
