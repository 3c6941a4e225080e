#!/usr/bin/env python3
"""Writes public.xml and ids.xml for aapt v1, so that every resource keeps the id the given R.java files hold.

usage: gen_public.py OUT_DIR APP_RES AAR_RES... ; R files are read from src/main/java.
Every resource type that occurs gets a pinned entry, because aapt v1 puts an unpinned type into the lowest
free type slot, and slot 0x01 must be attr.
"""
import os, re, sys

R_FILES = ["src/main/java/com/ab/vectronix/R.java", "src/main/java/com/telradex/common/R.java"]
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "array": "array",
              "string-array": "array", "integer-array": "array", "bool": "bool", "integer": "integer",
              "attr": "attr", "plurals": "plurals", "declare-styleable": None}


def read_r():
    ids, errors = {}, []
    for path in R_FILES:
        kind = None
        for line in open(path, encoding="utf-8"):
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
            if m and kind != "styleable":
                key, value = (kind, m.group(1)), int(m.group(2)) & 0xffffffff
                if ids.get(key, value) != value:
                    errors.append("%s/%s has two ids" % key)
                ids[key] = value
    if errors:
        sys.exit("\n".join(errors))
    return ids


def scan(res_dir):
    """(type, name as written) of each resource in a res folder."""
    found = set()
    if not os.path.isdir(res_dir):
        return found
    for sub in sorted(os.listdir(res_dir)):
        kind = sub.split("-")[0]
        folder = os.path.join(res_dir, sub)
        for f in sorted(os.listdir(folder)):
            text = open(os.path.join(folder, f), encoding="utf-8", errors="replace").read()
            if kind != "values":
                found.add((kind, f.split(".")[0]))
                if kind in ("layout", "menu", "xml"):
                    found.update(("id", n) for n in re.findall(r'"@\+id/([\w.]+)"', text))
                continue
            for tag, attrs in re.findall(r"<([\w-]+)\b([^>]*)>", text):
                name = re.search(r'\bname="([^"]+)"', attrs)
                if not name or name.group(1).startswith("android:"):
                    continue
                if tag == "item":
                    kind_attr = re.search(r'\btype="(\w+)"', attrs)
                    if kind_attr:
                        found.add((kind_attr.group(1), name.group(1)))
                elif VALUE_TAGS.get(tag):
                    found.add((VALUE_TAGS[tag], name.group(1)))
    return found


def main():
    out, app_res, aar_res = sys.argv[1], sys.argv[2], sys.argv[3:]
    r_ids = read_r()
    app = scan(app_res)
    libs = set()
    for d in aar_res:
        libs |= scan(d)
    app_names = {(k, n.replace(".", "_")): n for k, n in app}
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    public, pinned_types, missing = [], {}, 0
    for (kind, name), rid in sorted(r_ids.items(), key=lambda kv: kv[1]):
        if kind == "id" or (kind, name) in app_names:
            public.append((kind, app_names.get((kind, name), name), rid))
            pinned_types.setdefault(kind, rid >> 16)
        else:
            missing += 1
    type_ids = {}
    for (kind, _), rid in r_ids.items():
        type_ids.setdefault(kind, (rid >> 16) & 0xff)
    used_slots = set(type_ids.values())
    free = (t for t in range(2, 0x80) if t not in used_slots)
    for kind in sorted({k for k, _ in app | libs} - set(pinned_types)):
        name = sorted(n for k, n in (app | libs) if k == kind)[0]
        if kind in type_ids:
            top = max(rid & 0xffff for (k, _), rid in r_ids.items() if k == kind)
            rid = 0x7f000000 | type_ids[kind] << 16 | (top + 1)
        else:
            rid = 0x7f000000 | next(free) << 16
        public.append((kind, name, rid))
    with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for kind, name, rid in public:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, rid))
        f.write("</resources>\n")
    with open(os.path.join(out, "values", "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for (kind, name) in sorted(k for k in r_ids if k[0] == "id"):
            f.write('  <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")
    if missing:
        print("gen_public: %d entries of the given R files have no resource yet" % missing, file=sys.stderr)
        if os.environ.get("STRICT_R") == "1":
            sys.exit(1)


if __name__ == "__main__":
    main()
