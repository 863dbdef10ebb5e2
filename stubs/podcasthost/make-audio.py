#!/usr/bin/env python3
"""Stand-in audio for the podcast host stand-in (stubs/java/stubs/PodcastHost.java): writes the small
episodeN.mp3 files under podcastNNNN.example/, and the file live, served as the live stream, under the
hosts whose lists play one; each a short run of silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz,
mono, 104 bytes a frame, about 26 ms each). Run from this folder."""
import os

FRAME = bytes([0xFF, 0xFB, 0x10, 0xC0]) + bytes(100)
FILES = {
    "podcast4740.example": 3, "podcast4745.example": 3, "podcast5219.example": 3,
    "podcast9926.example": 2, "podcast12477.example": 2, "podcast15827.example": 2,
}
LIVE = ["podcast9926.example", "podcast12477.example", "podcast15827.example"]

for host, count in FILES.items():
    os.makedirs(host, exist_ok=True)
    for n in range(1, count + 1):
        # 8, 12 and 16 frames: the episodes differ in length
        with open(os.path.join(host, "episode%d.mp3" % n), "wb") as f:
            f.write(FRAME * (4 + 4 * n))

for host in LIVE:
    with open(os.path.join(host, "live"), "wb") as f:
        f.write(FRAME * 8)
