#!/usr/bin/env python3
"""Android build step that Maven has no plugin for, run in generate-sources.

- Unpacks the AARs that maven-dependency-plugin copied: classes (and libs/*.jar) of the app's
  AARs into target/classes, of the test-only AARs into target/test-classes.
- Compiles the app's res/ and assets/ with every AAR's res/ through Debian's aapt (v1), into
  target/aapt/resources.ap_ (Robolectric reads it) and target/aapt/R.txt.
- Fails when aapt's ids differ from the committed R.java; writes the R class of each library
  package (its own R.txt symbols, the merged ids) to target/generated-sources/aapt.
- Makes the stand-ins' TLS key store target/stubs/standins.p12 with keytool.
Usage: android_resources.py <project dir> <build dir>, after copy-dependencies filled
<build dir>/aars/main (runtime scope) and <build dir>/aars/test (all scopes).
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "ru.dalsanor.android"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
STANDIN_HOSTS = ["api.vpn-service.example", "vpn-updates.example", "connectivitycheck.gstatic.com",
                 "gateway-test.example", "service.example", "localhost"]

project, build = sys.argv[1], sys.argv[2]
aar_res_root = os.path.join(build, "aar-res")
aapt_dir = os.path.join(build, "aapt")
gen_dir = os.path.join(build, "generated-sources", "aapt")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar_file, zipfile.ZipFile(jar_file) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            jar.extract(entry, dest)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)


def unpack_res(aar, name):
    """Returns (package, res dir or None, R.txt text)."""
    dest = os.path.join(aar_res_root, name)
    shutil.rmtree(dest, ignore_errors=True)
    package, r_txt, has_res, new_ids = None, "", False, set()
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if "R.txt" in z.namelist():
            r_txt = z.read("R.txt").decode("utf-8")
        for entry in z.namelist():
            if entry.startswith("res/") and not entry.endswith("/"):
                has_res = True
                target = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml") and "/values" in entry:
                    data = fix_values(data.decode("utf-8")).encode("utf-8")
                elif entry.endswith(".xml"):
                    new_ids.update(re.findall(rb'"@\+id/(\w+)"', data))
                with open(target, "wb") as f:
                    f.write(data)
    if new_ids:
        # aapt v1 wants an id declared before a layout refers to it by @id ahead of its @+id.
        os.makedirs(os.path.join(dest, "res", "values"), exist_ok=True)
        with open(os.path.join(dest, "res", "values", "declared_ids.xml"), "w") as f:
            f.write("<resources>%s</resources>\n" % "".join(
                '<item type="id" name="%s"/>' % i.decode() for i in sorted(new_ids)))
    return package, (os.path.join(dest, "res") if has_res else None), r_txt


def read_r_java(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def read_r_txt(text):
    """(type, name) -> value string, for both int and int[] rows."""
    rows = {}
    for line in text.splitlines():
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)$", line.strip())
        if m:
            rows[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return rows


def write_library_r(package, symbols, merged):
    by_type = {}
    for key in sorted(symbols):
        if key in merged:
            by_type.setdefault(key[0], []).append((key[1], merged[key]))
    out = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        out.append("  public static final class %s {" % kind)
        for name, (java_type, value) in by_type[kind]:
            if java_type == "int[]":
                value = "{ %s }" % value.strip("{} ")
                out.append("    public static final int[] %s = %s;" % (name, value))
            else:
                out.append("    public static final int %s = %s;" % (name, value))
        out.append("  }")
    out.append("}")
    path = os.path.join(gen_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")


def main():
    classes = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-classes")
    main_aars = os.path.join(build, "aars", "main")
    test_aars = os.path.join(build, "aars", "test")
    for aar in os.listdir(main_aars):
        unpack_classes(os.path.join(main_aars, aar), classes)
    for aar in set(os.listdir(test_aars)) - set(os.listdir(main_aars)):
        unpack_classes(os.path.join(test_aars, aar), test_classes)

    libraries = []
    for aar in sorted(os.listdir(main_aars)):
        name = aar[:-len(".aar")]
        package, res, r_txt = unpack_res(os.path.join(main_aars, aar), name)
        libraries.append((name, package, res, r_txt))
    # Material first: it overrides the appcompat and androidx resources it builds on.
    libraries.sort(key=lambda lib: (not lib[0].startswith("material-"), lib[0]))

    shutil.rmtree(aapt_dir, ignore_errors=True)
    os.makedirs(aapt_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(project, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK_RES, "-S", os.path.join(project, "src/main/res")]
    for _, _, res, _ in libraries:
        if res:
            cmd += ["-S", res]
    cmd += ["-A", os.path.join(project, "src/main/assets"), "-J", aapt_dir,
            "--output-text-symbols", aapt_dir, "-F", os.path.join(aapt_dir, "resources.ap_")]
    subprocess.run(cmd, check=True)

    merged = read_r_txt(open(os.path.join(aapt_dir, "R.txt"), encoding="utf-8").read())
    committed = read_r_java(os.path.join(project, "src/main/java/ru/dalsanor/android/R.java"))
    wrong = ["R.%s.%s: R.java 0x%08x, aapt %s" % (k[0], k[1], v, merged.get(k, (None, "none"))[1])
             for k, v in sorted(committed.items())
             if k not in merged or int(merged[k][1], 16) != v]
    if wrong:
        sys.exit("aapt's resource ids differ from the committed R.java:\n" + "\n".join(wrong))

    shutil.rmtree(gen_dir, ignore_errors=True)
    per_package = {}
    for _, package, _, r_txt in libraries:
        if package != APP_PACKAGE:
            per_package.setdefault(package, set()).update(read_r_txt(r_txt).keys())
    for package, symbols in per_package.items():
        write_library_r(package, symbols, merged)

    store = os.path.join(build, "stubs", "standins.p12")
    if not os.path.exists(store):
        os.makedirs(os.path.dirname(store), exist_ok=True)
        subprocess.run(["keytool", "-genkeypair", "-alias", "standins", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-ins",
                        "-ext", "SAN=" + ",".join("dns:" + h for h in STANDIN_HOSTS),
                        "-storetype", "PKCS12", "-keystore", store,
                        "-storepass", "standins", "-keypass", "standins"],
                       check=True, stdout=subprocess.DEVNULL)


main()
