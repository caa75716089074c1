#!/usr/bin/env python3
"""Writes android.view.View from the android-all jar without its hidden getWindow() method.

android-all holds the framework's hidden members too; the public SDK that apps compile against
does not, so a web view there may declare its own getWindow(). The build puts this class before
android-all for javac only and deletes it after compiling. Usage: public-view.py ANDROID_ALL_JAR OUT_DIR
"""
import os
import struct
import sys
import zipfile

SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def u2(data, pos):
    return struct.unpack_from('>H', data, pos)[0]


def skip_members(data, pos, count, utf8, drop):
    """Returns the end of count members from pos and the span of the member named drop, if any."""
    span = None
    for _ in range(count):
        start = pos
        name, desc, attrs = utf8.get(u2(data, pos + 2)), utf8.get(u2(data, pos + 4)), u2(data, pos + 6)
        pos += 8
        for _ in range(attrs):
            pos += 6 + struct.unpack_from('>I', data, pos + 2)[0]
        if (name, desc) == drop:
            span = (start, pos)
    return pos, span


def main(jar, out_dir):
    data = zipfile.ZipFile(jar).read('android/view/View.class')
    utf8, pos, index = {}, 10, 1
    while index < u2(data, 8):
        tag = data[pos]
        if tag == 1:
            length = u2(data, pos + 1)
            utf8[index] = data[pos + 3:pos + 3 + length].decode('utf-8', 'replace')
            pos += 3 + length
        else:
            pos += 1 + SIZES[tag]
        index += 2 if tag in (5, 6) else 1
    pos += 6
    pos += 2 + 2 * u2(data, pos)
    pos, _ = skip_members(data, pos + 2, u2(data, pos), utf8, None)
    count_at = pos
    _, span = skip_members(data, pos + 2, u2(data, pos), utf8, ('getWindow', '()Landroid/view/IWindow;'))
    if span is None:
        sys.exit('View.getWindow() not found')
    patched = data[:count_at] + struct.pack('>H', u2(data, count_at) - 1) + data[count_at + 2:span[0]] + data[span[1]:]
    os.makedirs(os.path.join(out_dir, 'android', 'view'), exist_ok=True)
    with open(os.path.join(out_dir, 'android', 'view', 'View.class'), 'wb') as out:
        out.write(patched)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
