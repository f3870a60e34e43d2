# Stand-in for the app's engine (engine.zip, a Python script archive): hands on to Debian's
# yt-dlp, which lacks --js-runtimes, --progress-delta and --plugin-dirs. The first two are
# dropped; --plugin-dirs DIR puts DIR's sub-folders on sys.path, where yt-dlp finds plugins.
import os
import sys

args, rest = [], sys.argv[1:]
while rest:
    option = rest.pop(0)
    if option == '--':
        args += [option] + rest
        break
    if option in ('--js-runtimes', '--progress-delta'):
        rest.pop(0)
    elif option == '--plugin-dirs':
        folder = rest.pop(0)
        sys.path[:0] = [os.path.join(folder, name) for name in sorted(os.listdir(folder))]
    else:
        args.append(option)

import yt_dlp  # noqa: E402 (plugins load on import, so sys.path is set first)

yt_dlp.main(args)
