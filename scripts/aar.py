#!/usr/bin/env python3
"""The AAR step of the build (run by Maven in generate-sources).

maven-dependency-plugin copies the AAR dependencies to target/aar/main and target/aar/test. This script
unpacks their classes onto the class path (target/classes, or target/test-classes for test-only AARs),
rewrites each AAR's res/ for Debian's aapt (which knows resources up to API 29 and no aapt2 syntax),
and runs aapt over the app's res/ and the libraries' res/ together: it writes R.java for the app package,
for every library package and for the extra R packages the code imports, and the resource apk that
Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
usage: aar.py <framework-res.apk>"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
T = 'target'
APP_PACKAGE = 'com.dorderio.logos'
EXTRA_PACKAGES = ['com.dorderio.core', 'com.tormetor.videocreator', 'com.facebook']
X, RES, GEN = f'{T}/aar/x', f'{T}/aar/res', f'{T}/generated-sources/r'


def unpack_classes(aar, into):
    """Puts the AAR's classes.jar and libs/*.jar on the class path; returns the unpacked AAR folder."""
    d = os.path.join(X, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    for jar in [f'{d}/classes.jar'] + sorted(glob.glob(f'{d}/libs/*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(into)
    return d


def drop_styleable_android_formats(text):
    """In a styleable, an android: attr takes no format, and an attr stands once."""
    def styleable(m):
        seen = set()
        out = []
        for line in re.split(r'(?=<attr\b)', m.group(0)):
            a = re.match(r'<attr\b[^>]*?\bname="([^"]+)"', line)
            if a:
                name = a.group(1)
                if name in seen:
                    line = re.sub(r'<attr\b[^>]*?(/>|>.*?</attr>)', '', line, count=1, flags=re.S)
                seen.add(name)
                if name.startswith('android:'):
                    line = re.sub(r'^(<attr\b[^>]*?)\s+format="[^"]*"', r'\1', line)
            out.append(line)
        return ''.join(out)
    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)


def rewrite_res(src, dst, macros):
    """Copies an AAR's res/ into dst in a form that aapt (API 29) reads."""
    for folder in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)(-|$)', folder)
        if v and int(v.group(1)) >= 30:
            continue
        for f in sorted(os.listdir(os.path.join(src, folder))):
            path = os.path.join(src, folder, f)
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            out = os.path.join(dst, folder, f)
            if not f.endswith('.xml'):
                shutil.copy(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            if folder.startswith('values'):
                text = re.sub(r'<macro\b.*?</macro>', '', text, flags=re.S)
                text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                              r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
                # android:lStar (API 31): the styleable keeps the library's own lStar attr, and R.java an alias
                text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', text)
                text = drop_styleable_android_formats(text)
            else:
                if folder.startswith('layout'):
                    text = re.sub(r'"@id/', '"@+id/', text)
                text = text.replace('android:lStar=', 'app:lStar=')
                if 'app:lStar=' in text and 'xmlns:app=' not in text:
                    text = re.sub(r'(<\w[\w.]*)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            open(out, 'w', encoding='utf-8').write(text)


def read_macros(res):
    macros = {}
    for f in glob.glob(f'{res}/values*/*.xml'):
        for name, value in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', open(f, encoding='utf-8').read(), re.S):
            macros[name] = value.strip()
    return macros


def main():
    # target/classes starts afresh: kapt reads it, and Hilt skips what an earlier build generated there
    for d in (X, RES, GEN, f'{T}/classes', f'{T}/test-classes'):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(f'{T}/classes', exist_ok=True)
    os.makedirs(f'{T}/test-classes', exist_ok=True)
    main_aars = sorted(glob.glob(f'{T}/aar/main/*.aar'))
    names = {os.path.basename(a) for a in main_aars}
    packages, res_dirs = [], []
    for aar in main_aars:
        d = unpack_classes(aar, f'{T}/classes')
        pkg = re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml', encoding='utf-8').read()).group(1)
        packages.append(pkg)
        if os.path.isdir(f'{d}/res') and os.listdir(f'{d}/res'):
            dst = os.path.join(RES, os.path.basename(d))
            rewrite_res(f'{d}/res', dst, read_macros(f'{d}/res'))
            res_dirs.append(dst)
    for aar in sorted(glob.glob(f'{T}/aar/test/*.aar')):
        if os.path.basename(aar) not in names:
            unpack_classes(aar, f'{T}/test-classes')
    os.makedirs(GEN, exist_ok=True)
    extra = sorted(set(packages + EXTRA_PACKAGES) - {APP_PACKAGE})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', GEN, '-F', f'{T}/resources.ap_',
           '--extra-packages', ':'.join(extra)]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    for r in ['src/main/res'] + res_dirs:
        if os.path.isdir(r):
            cmd += ['-S', r]
    subprocess.run(cmd, check=True)
    # R.styleable.*_android_lStar, read by the libraries, stands for the library's own lStar attr
    for r in glob.glob(f'{GEN}/**/R.java', recursive=True):
        text = open(r, encoding='utf-8').read()
        text = re.sub(r'(public static (?:final )?int (\w+)_lStar\s*=\s*(\w+);)',
                      r'\1 public static final int \2_android_lStar = \3;', text)
        open(r, 'w', encoding='utf-8').write(text)


main()
