import json
import os
import sys
import unittest
from unittest import mock

# The engine stand-in puts the plugin folder on sys.path the same way before yt-dlp loads.
sys.path.insert(0, os.path.join(os.path.dirname(__file__), '../../main/assets/plugins/threads_public'))
from yt_dlp import YoutubeDL  # noqa: E402
from yt_dlp.utils import DownloadError  # noqa: E402

URL = 'https://www.threads.net/@maker/post/C1aB2_c-D'


def video(url, *heights, duration=None):
    return {'video_versions': [{'url': f'{url}-{h}.mp4', 'width': h * 9 // 16, 'height': h} for h in heights],
            'video_duration': duration, 'image_versions2': {'candidates': [{'url': url + '.jpg'}]}}


def page(**media):
    post = {'code': 'C1aB2_c-D', 'user': {'username': 'maker'}, 'caption': {'text': 'Sunset'}, **media}
    data = {'require': [['ScheduledServerJS', {'__bbox': {'result': {'data': {'thread_items': [{'post': post}]}}}}]]}
    return f'<html><script type="application/json" data-sjs>{json.dumps(data)}</script></html>'


class ThreadsPluginTest(unittest.TestCase):
    def extract(self, webpage):
        ydl = YoutubeDL({'quiet': True, 'no_warnings': True})
        plugin = type(ydl.get_info_extractor('ThreadsPublic'))
        with mock.patch.object(plugin, '_download_webpage', return_value=webpage):
            return ydl.extract_info(URL, download=False)

    def test_matches_only_post_links(self):
        plugin = type(YoutubeDL().get_info_extractor('ThreadsPublic'))
        self.assertTrue(plugin.suitable('https://threads.com/@maker/post/C1aB2_c-D/?xmt=1'))
        self.assertFalse(plugin.suitable('https://www.threads.net/@maker'))
        self.assertFalse(plugin.suitable('http://www.threads.net/@maker/post/C1aB2_c-D'))

    def test_single_video_with_its_heights(self):
        info = self.extract(page(**video('https://cdn.example/v', 720, 360, duration=12.5)))
        self.assertEqual(sorted(f['height'] for f in info['formats']), [360, 720])
        self.assertEqual((info['title'], info['uploader'], info['thumbnail'], info['duration']),
                         ('Sunset', 'maker', 'https://cdn.example/v.jpg', 12.5))

    def test_carousel_becomes_entries_with_their_own_formats(self):
        info = self.extract(page(carousel_media=[video('https://cdn.example/a', 720), {'image_versions2': {}},
                                                 video('https://cdn.example/b', 1080, 720)]))
        self.assertEqual([[f['url'] for f in e['formats']] for e in info['entries']],
                         [['https://cdn.example/a-720.mp4'], ['https://cdn.example/b-720.mp4', 'https://cdn.example/b-1080.mp4']])
        self.assertEqual(info['entries'][1]['uploader'], 'maker')

    def test_image_only_post_is_refused(self):
        with self.assertRaisesRegex(DownloadError, 'has no video'):
            self.extract(page(image_versions2={'candidates': [{'url': 'https://cdn.example/i.jpg'}]}))


if __name__ == '__main__':
    unittest.main()
