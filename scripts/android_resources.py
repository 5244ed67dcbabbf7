#!/usr/bin/env python3
"""Unpacks the AARs and links the app's and the libraries' resources with Debian's aapt.

Run by maven-antrun-plugin as: android_resources.py BASEDIR TARGET. Maven can neither unpack an
AAR nor link Android resources, so this script
- puts each AAR's classes into TARGET/classes (androidx.test AARs into TARGET/test-classes),
- links src/main/res and every AAR's res (rewritten where aapt1 rejects newer syntax) into
  TARGET/resources.apk and com/galnodor/R.java,
- writes each library's R class from its R.txt names with the ids of the linked app.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(target, kind, classes_dir):
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, "aars", kind, "*.aar"))):
        out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            fix_resources(os.path.join(out, "res"))
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir)
        libs.append(out)
    return libs


def fix_resources(res):
    """Rewrites syntax aapt1 cannot read, and drops android:lStar (API 31, above framework-res)."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
            fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
        else:
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def read_symbols(path):
    symbols = []
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return symbols


def write_library_r(gen, package, symbols, app_values):
    by_type = {}
    for java_type, res_type, name, _ in symbols:
        value = app_values.get((res_type, name))
        if value is None:
            # An index of an android: attribute that was dropped above reads the app attribute's.
            value = app_values.get((res_type, name.replace("_android_", "_")), "0")
            if java_type == "int[]":
                value = "{ }"
        by_type.setdefault(res_type, []).append("    public static %s %s = %s;" % (java_type, name, value))
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for res_type, lines in by_type.items():
            f.write("  public static final class %s {\n%s\n  }\n" % (res_type, "\n".join(lines)))
        f.write("}\n")


def main():
    base, target = sys.argv[1], sys.argv[2]
    gen = os.path.join(target, "generated-sources", "aapt")
    symbols_dir = os.path.join(target, "aapt")
    libs = unpack(target, "main", os.path.join(target, "classes"))
    unpack(target, "test", os.path.join(target, "test-classes"))
    os.makedirs(gen, exist_ok=True)
    os.makedirs(symbols_dir, exist_ok=True)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(base, "src", "main", "res")]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            command += ["-S", os.path.join(lib, "res")]
    command += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", symbols_dir,
                "-F", os.path.join(target, "resources.apk")]
    subprocess.run(command, check=True)

    app_values = {(t, n): v for _, t, n, v in read_symbols(os.path.join(symbols_dir, "R.txt"))}
    packages = {}
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if not os.path.exists(r_txt):
            continue
        with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        packages.setdefault(package, {}).update({(s[1], s[2]): s for s in read_symbols(r_txt)})
    for package, symbols in packages.items():
        if package != "com.galnodor":
            write_library_r(gen, package, list(symbols.values()), app_values)


if __name__ == "__main__":
    main()
