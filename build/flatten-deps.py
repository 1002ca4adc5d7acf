#!/usr/bin/env python3
"""Writes the <dependencies> block of pom.xml between the 'flattened' markers.

Maven cannot follow the androidx graph by itself (AARs referenced as jars, Kotlin Multiplatform
roots whose classes live in a '-android' sibling, exact version ranges that conflict). This script
resolves the graph the way Gradle does, from each library's Gradle module metadata (.module) where
it is published and from its POM elsewhere, choosing the highest requested version of every module,
and lists every module once, with its real type (aar or jar) and no transitive dependencies.
Run it again whenever ROOTS change:  python3 build/flatten-deps.py
"""
import json, re, sys, urllib.request, xml.etree.ElementTree as ET
from functools import lru_cache

CENTRAL = "https://repo.maven.apache.org/maven2"

ROOTS = {
    "compile": """
org.jetbrains.kotlin:kotlin-stdlib:2.2.21
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
androidx.compose.ui:ui:1.11.4
androidx.compose.foundation:foundation:1.11.4
androidx.compose.animation:animation:1.11.4
androidx.compose.runtime:runtime:1.11.4
androidx.compose.material3:material3:1.4.0
androidx.compose.material:material-icons-core:1.7.8
androidx.compose.material:material-icons-extended:1.7.8
androidx.activity:activity-compose:1.11.0
androidx.lifecycle:lifecycle-runtime-compose:2.9.4
androidx.lifecycle:lifecycle-viewmodel-compose:2.9.4
androidx.core:core-ktx:1.17.0
androidx.fragment:fragment:1.8.9
androidx.media3:media3-common:1.11.1
androidx.media3:media3-exoplayer:1.11.1
androidx.media3:media3-transformer:1.11.1
androidx.media3:media3-effect:1.11.1
androidx.media3:media3-datasource:1.11.1
androidx.camera:camera-core:1.6.1
androidx.camera:camera-camera2:1.6.1
androidx.camera:camera-lifecycle:1.6.1
androidx.camera:camera-video:1.6.1
androidx.camera:camera-view:1.6.1
androidx.camera:camera-extensions:1.6.1
androidx.work:work-runtime:2.11.2
androidx.webkit:webkit:1.14.0
androidx.biometric:biometric:1.1.0
org.maplibre.gl:android-sdk:11.13.5
org.maplibre.gl:android-sdk-geojson:6.0.1
com.journeyapps:zxing-android-embedded:4.3.0
com.google.zxing:core:3.5.3
com.google.firebase:firebase-messaging:25.0.1
io.getstream:stream-webrtc-android:1.3.10
""",
    "test": """
junit:junit:4.13.2
org.robolectric:robolectric:4.18.1
androidx.compose.ui:ui-test-junit4:1.11.4
androidx.compose.ui:ui-test-manifest:1.11.4
androidx.work:work-testing:2.11.2
""",
}
# Pinned as DEVELOPERS.md says: Robolectric's native runtime for Arm and x86 alike.
PINS = {"org.robolectric:nativeruntime-dist-compat": "1.0.19"}
# android-all is the platform itself: provided, never resolved here.
SKIP = {"org.robolectric:android-all", "org.robolectric:android-all-instrumented"}


def fetch(path):
    try:
        with urllib.request.urlopen(f"{CENTRAL}/{path}", timeout=60) as r:
            return r.read()
    except urllib.error.HTTPError as e:
        if e.code == 404:
            return None
        raise


def gpath(g, a, v, ext):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"


def vkey(v):
    out = []
    for t in re.split(r"[.\-+]", v):
        if t.isdigit():
            out.append((2, int(t), ""))
        else:
            rank = {"dev": 0, "alpha": 1, "a": 1, "beta": 2, "b": 2, "rc": 3, "cr": 3}.get(re.sub(r"\d+", "", t.lower()), 1)
            n = re.sub(r"\D", "", t)
            out.append((1, rank, int(n) if n else 0))
    return out + [(1.5, 0, "")]


def plain(v):
    """A version requirement as one version: '[1.2.3]' -> 1.2.3, '[1.0,2.0)' -> 1.0."""
    if v is None:
        return None
    v = v.strip()
    m = re.match(r"^[\[(]\s*([^,\])]*)\s*(,.*)?[\])]$", v)
    return m.group(1) if m else v


NS = "{http://maven.apache.org/POM/4.0.0}"


@lru_cache(None)
def pom(g, a, v):
    data = fetch(gpath(g, a, v, "pom"))
    if data is None:
        raise SystemExit(f"no POM for {g}:{a}:{v}")
    root = ET.fromstring(data)
    for el in root.iter():
        el.tag = el.tag.replace(NS, "")
    props, mgmt = {}, {}
    parent = root.find("parent")
    if parent is not None:
        pg, pa, pv = (parent.findtext(x) for x in ("groupId", "artifactId", "version"))
        pp = pom(pg, pa, pv)
        props.update(pp["props"]); mgmt.update(pp["mgmt"])
    gid = root.findtext("groupId") or (parent.findtext("groupId") if parent is not None else g)
    ver = root.findtext("version") or (parent.findtext("version") if parent is not None else v)
    props.update({"project.groupId": gid, "project.version": ver, "pom.version": ver, "version": ver,
                  "project.artifactId": a})
    for p in root.findall("properties/*"):
        props[p.tag] = (p.text or "").strip()

    def sub(s):
        for _ in range(5):
            s2 = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
            if s2 == s:
                break
            s = s2
        return s

    for d in root.findall("dependencyManagement/dependencies/dependency"):
        dg, da, dv = sub(d.findtext("groupId")), sub(d.findtext("artifactId")), sub(d.findtext("version"))
        if d.findtext("scope") == "import" and d.findtext("type") == "pom":
            mgmt.update(pom(dg, da, plain(dv))["mgmt"])
        else:
            mgmt[f"{dg}:{da}"] = dv
    deps = []
    for d in root.findall("dependencies/dependency"):
        scope = d.findtext("scope") or "compile"
        if scope not in ("compile", "runtime") or (d.findtext("optional") or "").strip() == "true":
            continue
        dg, da = sub(d.findtext("groupId")), sub(d.findtext("artifactId"))
        dv = sub(d.findtext("version")) or mgmt.get(f"{dg}:{da}")
        deps.append((dg, da, plain(sub(dv))))
    return {"props": props, "mgmt": mgmt, "packaging": sub(root.findtext("packaging") or "jar"), "deps": deps}


def pick_variant(variants):
    def attrs(v):
        return v.get("attributes", {})
    runtime = [v for v in variants if attrs(v).get("org.gradle.usage") == "java-runtime"
               and attrs(v).get("org.gradle.category", "library") == "library"
               and "stub" not in v["name"].lower()]
    for want in ("androidJvm", "jvm", None):
        for v in runtime:
            if attrs(v).get("org.jetbrains.kotlin.platform.type") == want:
                if want is None and attrs(v).get("org.gradle.jvm.environment") == "standard-jvm" and \
                        any(attrs(w).get("org.gradle.jvm.environment") == "android" for w in runtime):
                    continue
                return v
    for v in runtime:  # e.g. guava: android flavour first
        if attrs(v).get("org.gradle.jvm.environment") == "android":
            return v
    return runtime[0] if runtime else None


@lru_cache(None)
def module(g, a, v):
    """(type, [(g, a, version)], [(g, a, version) constraints], redirect) of one module version."""
    data = fetch(gpath(g, a, v, "module"))
    if data is not None:
        var = pick_variant(json.loads(data)["variants"])
        if var is not None:
            at = var.get("available-at")
            if at:
                return None, [], [], (at["group"], at["module"], at["version"])
            files = [f["name"] for f in var.get("files", [])]
            kind = "aar" if any(f.endswith(".aar") for f in files) else ("jar" if files else "pom")

            def ver(d):
                vv = d.get("version", {})
                return plain(vv.get("strictly") or vv.get("requires") or vv.get("prefers"))
            platform = lambda d: d.get("attributes", {}).get("org.gradle.category") == "platform"
            boms = {}
            for d in var.get("dependencies", []):
                if platform(d) and ver(d):
                    boms.update(pom(d["group"], d["module"], ver(d))["mgmt"])
            deps = [(d["group"], d["module"], ver(d) or plain(boms.get(f'{d["group"]}:{d["module"]}')))
                    for d in var.get("dependencies", []) if not platform(d)]
            deps = [d for d in deps if d[2]]
            cons = [(d["group"], d["module"], ver(d)) for d in var.get("dependencyConstraints", []) if ver(d)]
            return kind, deps, cons, None
    p = pom(g, a, v)
    kind = {"aar": "aar", "pom": "pom"}.get(p["packaging"], "jar")
    if kind == "aar" and fetch(gpath(g, a, v, "aar")) is None:
        kind = "jar"
    return kind, p["deps"], [], None


def resolve(roots):
    best = dict(PINS)
    while True:
        changed = False
        seen, order, constraints, redirected = set(), [], {}, {}
        todo = list(roots)
        while todo:
            g, a, v = todo.pop(0)
            ga = f"{g}:{a}"
            if ga in SKIP:
                continue
            if ga not in best or (ga not in PINS and vkey(v) > vkey(best[ga])):
                best[ga] = v
                changed = True
            if ga in seen:
                continue
            seen.add(ga)
            kind, deps, cons, redirect = module(g, a, best[ga])
            if redirect:
                redirected[ga] = redirect
                todo.append(redirect)
                continue
            order.append(ga)
            for c in cons:
                constraints.setdefault(f"{c[0]}:{c[1]}", []).append(c[2])
            todo.extend(deps)
        for ga, vs in constraints.items():
            if ga in seen and ga not in PINS:
                top = max(vs, key=vkey)
                if vkey(top) > vkey(best[ga]):
                    best[ga] = top
                    changed = True
        if not changed:
            return [(ga, best[ga], module(*ga.split(":"), best[ga])[0]) for ga in order]


def main():
    pomfile = "pom.xml"
    text = open(pomfile).read()
    parse = lambda s: [tuple(l.split(":")) for l in s.split() if l]
    compile_set = resolve(parse(ROOTS["compile"]))
    names = {ga for ga, _, _ in compile_set}
    test_set = [x for x in resolve(parse(ROOTS["compile"]) + parse(ROOTS["test"])) if x[0] not in names]
    out = []
    for scope, items in (("compile", compile_set), ("test", test_set)):
        for ga, v, kind in sorted(items):
            if kind == "pom":
                continue
            g, a = ga.split(":")
            out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       + (f"<type>{kind}</type>" if kind != "jar" else "")
                       + (f"<scope>{scope}</scope>" if scope != "compile" else "")
                       + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    block = "\n".join(out)
    start, end = "<!-- flattened: build/flatten-deps.py -->", "<!-- /flattened -->"
    text = re.sub(re.escape(start) + ".*?" + re.escape(end), lambda _: f"{start}\n{block}\n    {end}", text, flags=re.S)
    open(pomfile, "w").write(text)
    print(f"{len(compile_set)} compile, {len(test_set)} test-only modules", file=sys.stderr)


if __name__ == "__main__":
    main()
