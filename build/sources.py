#!/usr/bin/env python3
"""Lays out target/main-sources: a link to every file under src/main/java except those that
build/left-out.txt names (one path or glob a line, '!' before one that is kept all the same;
'#' starts a comment). Kotlin and javac compile
that tree, so a file comes into the build by taking its line out of left-out.txt."""
import fnmatch, os, shutil, sys

base, out = sys.argv[1], sys.argv[2]
list_file = sys.argv[3] if len(sys.argv) > 3 else os.path.join(base, "build/left-out.txt")
src = os.path.join(base, "src/main/java")
with open(list_file) as f:
    pats = [l.split("#", 1)[0].strip() for l in f]
pats = [p for p in pats if p]
shutil.rmtree(out, ignore_errors=True)
kept = 0
for root, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), src)
        if any(fnmatch.fnmatchcase(rel, p) for p in pats if p[0] != "!") and \
                not any(fnmatch.fnmatchcase(rel, p[1:]) for p in pats if p[0] == "!"):
            continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        os.symlink(os.path.join(root, name), os.path.join(out, rel))
        kept += 1
print(f"sources: {kept} files in the build, {len(pats)} left-out entries")
