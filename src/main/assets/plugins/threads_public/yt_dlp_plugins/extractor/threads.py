# Finds the video(s) of a public Threads post for the engine: a yt-dlp extractor plugin, copied
# into the engine's plugin folder by Engine.initialize().
import re

from yt_dlp.extractor.common import InfoExtractor
from yt_dlp.utils import ExtractorError, float_or_none, int_or_none, traverse_obj


class ThreadsPublicIE(InfoExtractor):
    IE_NAME = 'threads:public'
    # The post links that Engine.normalize lets through for threads.com and threads.net.
    _VALID_URL = r'https://(?:(?:www|m|mobile|web|old)\.)?threads\.(?:com|net)/@[^/?#]+/post/(?P<id>[A-Za-z0-9_-]+)/?(?:[?#]|$)'

    def _real_extract(self, url):
        post_id = self._match_id(url)
        webpage = self._download_webpage(url, post_id)
        for data in re.findall(r'<script[^>]+type="application/json"[^>]*>(.+?)</script>', webpage, re.DOTALL):
            post = self._find_post(self._parse_json(data, post_id, fatal=False), post_id)
            if post:
                break
        else:
            raise ExtractorError('This Threads post could not be read.', expected=True)
        title = traverse_obj(post, ('caption', 'text')) or f'Threads post {post_id}'
        uploader = traverse_obj(post, ('user', 'username'))
        media = [item for item in post.get('carousel_media') or [post] if item.get('video_versions')]
        if not media:
            raise ExtractorError('This Threads post has no video.', expected=True)
        entries = [{
            'id': post_id if len(media) == 1 else f'{post_id}_{index}',
            'title': title,
            'uploader': uploader,
            'thumbnail': traverse_obj(item, ('image_versions2', 'candidates', 0, 'url')),
            'duration': float_or_none(item.get('video_duration')),
            'formats': [{
                'url': version['url'],
                'ext': 'mp4',
                'width': int_or_none(version.get('width')),
                'height': int_or_none(version.get('height')),
            } for version in item['video_versions'] if version.get('url')],
        } for index, item in enumerate(media, 1)]
        if len(entries) == 1:
            return entries[0]
        return self.playlist_result(entries, post_id, title, multi_video=True, uploader=uploader)

    def _find_post(self, value, post_id):
        # The page embeds the post, keyed by its short code, somewhere deep in its JSON.
        if isinstance(value, dict):
            if value.get('code') == post_id and 'user' in value:
                return value
            value = list(value.values())
        if isinstance(value, list):
            for item in value:
                post = self._find_post(item, post_id)
                if post:
                    return post
        return None
