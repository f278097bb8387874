#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml so that aapt gives each resource the id R.java names.

Only resources that exist under src/main/res get an entry (aapt refuses a public entry without one)."""
import os, re, sys
import xml.etree.ElementTree as ET

root = sys.argv[1] if len(sys.argv) > 1 else "."
res = os.path.join(root, "src/main/res")
r_java = open(os.path.join(root, "src/main/java/com/lorlevan/app/R.java"), encoding="utf-8").read()

ids = {}  # (type, name) -> id
for m in re.finditer(r"public static final class (\w+)\s*\{(.*?)\n\s*\}", r_java, re.S):
    if m.group(1) == "styleable":
        continue
    for name, value in re.findall(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", m.group(2)):
        ids[(m.group(1), name)] = int(value, 0)

defined = {}  # (type, name as R.java spells it) -> name in the resource files
value_tags = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "string-array": "array", "array": "array", "integer-array": "array", "integer": "integer",
              "bool": "bool", "drawable": "drawable"}
for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
    kind = folder.split("-")[0]
    path = os.path.join(res, folder)
    for f in sorted(os.listdir(path)):
        if kind != "values":
            defined[(kind, f.split(".")[0])] = f.split(".")[0]
        elif f != "public.xml" and f.endswith(".xml"):
            for e in ET.parse(os.path.join(path, f)).getroot().iter():
                name = e.get("name")
                if not name or name.startswith("android:"):
                    continue
                if e.tag == "item" and e.get("type"):
                    defined[(e.get("type"), name)] = name
                elif e.tag in value_tags:
                    defined[(value_tags[e.tag], name.replace(".", "_"))] = name

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Made by build-tools/public_xml.py from R.java: do not edit -->", "<resources>"]
for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
    if (kind, name) in defined:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, defined[(kind, name)], value))
lines.append("</resources>\n")
out = os.path.join(res, "values/public.xml")
os.makedirs(os.path.dirname(out), exist_ok=True)
text = "\n".join(lines)
if not os.path.exists(out) or open(out, encoding="utf-8").read() != text:
    open(out, "w", encoding="utf-8").write(text)
