/**
 * The tracker's protocol. Every number is little-endian.
 *
 * <h3>Link</h3>
 * Service 3dda0001-..., with the control characteristic 3dda0002-... and the file characteristic
 * 3dda0003-..., both written by the phone and notifying its answers.
 *
 * <h3>Control characteristic (...0002)</h3>
 * <ul>
 * <li>Get: 01 op; answer 03 op value. Battery: op 08, value = level (1 byte, percent). Goal: op 05,
 * answer 03 05 g0 g1 g2, the goal in the three bytes g.</li>
 * <li>Action: 02 F1 sub, no answer. sub 05 = pairing animation, 07 = stop animation, 0B = activate.</li>
 * <li>Set time: 02 04 s0 s1 s2 s3 m0 m1 z0 z1: UTC seconds (4), milliseconds (2), time-zone offset in
 * minutes (2, signed); answer 03 04 status (0 = OK).</li>
 * </ul>
 *
 * <h3>File characteristic (...0003)</h3>
 * A request is an opcode and a file handle (2); the answer is the opcode with its top bit set,
 * then a status (0 = OK). The activity file is 0x0100, its packet i is 0x0101 + i, the hardware
 * log 0x0010.
 * <ul>
 * <li>Sync status: 01 00 01; answer 81 status n0 n1 b0 b1 b2 b3: the packet count (2) and the
 * byte count (4) of the activity file.</li>
 * <li>Read packet: 02 h0 h1; answer 82 status h0 h1 l0 l1 (the packet handle and length), then
 * notifications 8E followed by the packet bytes until l bytes have come.</li>
 * <li>Acknowledge the oldest packet read and not acknowledged: 03 00 01; answer 83 status.</li>
 * <li>Finish (every packet received; the tracker drops them): 04 00 01; answer 84 status.</li>
 * <li>End the sync session: 05 00 01; answer 85 status.</li>
 * <li>Cancel the file operation under way: 06 c0 c1 (a cancel code), no answer.</li>
 * <li>Abort: 07 h0 h1, no answer. Erase: 08 h0 h1, no answer.</li>
 * <li>Read part of a file: 09 h0 h1 offset(4) length(4); answer 89 status length(4), then the bytes.</li>
 * </ul>
 *
 * <h3>Firmware update (OTA), on the file characteristic (...0003)</h3>
 * A request is 0A pp, pp being the phase; the answer is 8A pp status (0 = OK). A phase's resultCode
 * is that status when the answer is well formed, 2 when its first two bytes differ and 1 when it is
 * too short. The OTA file handle is 0x5A5B: the cancel 06 5B 5A closes the upload, and the tracker
 * keeps the bytes it holds for a resume.
 * <ul>
 * <li>Device info: 0A 01; answer 8A 01 status s0 s1, the transfer speed in data packets per second
 * times 100.</li>
 * <li>Version: 0A 02; answer 8A 02 status v0 v1, the tracker's firmware version (major, minor).</li>
 * <li>Start: 0A 03 5B 5A; answer 8A 03 status o0..o3, the resume offset (the bytes held).</li>
 * <li>Seek: 0A 04 offset(4) total(4) crc(4), crc = the CRC-32 of the firmware bytes before offset;
 * answer 8A 04 status: 0 = the held bytes match, 3 = they do not (the phone steps back a chunk).</li>
 * <li>Resume: 0A 05 offset(4); answer 8A 05 status r0..r3, where the tracker resumes (never beyond
 * the bytes held).</li>
 * <li>Chunk: 0A 06 offset(4) length(4) total(4); answer 8A 06 status, "ready" (4 = no upload
 * started). The phone then writes the chunk as data packets 0C followed by at most 19 bytes, and
 * once length bytes have come the tracker answers 8A 07 status (end of the chunk).</li>
 * <li>Verify: 0A 08; answer 8A 08 status: 0 = the image checks, 1 = it does not, 5 = already
 * complete.</li>
 * <li>End: 0A 09, no answer: the tracker runs the verified image.</li>
 * </ul>
 *
 * <h3>Firmware image (asset evlaria_firmware.bin)</h3>
 * <pre>
 * 0-3      5B 5A 01 00: the OTA file handle, format 1
 * 4-7      n, the payload length
 * 8-       n payload bytes
 * 8+n-     CRC-32 of bytes 0 to 8+n-1
 * </pre>
 * The tracker verifies the image it received against this header and checksum.
 *
 * <h3>Activity packet (the bytes of one packet of the activity file)</h3>
 * <pre>
 * 0-1   packet handle (0x0101 + i)
 * 2     type, 01 = activity
 * 3     00
 * 4-5   n, the number of minutes
 * 6-7   checksum: the sum of bytes 16 to the end, modulo 65536
 * 8-15  start of the first minute, UTC seconds
 * 16-   n records of 4 bytes: steps (2), activity points (2); minute k starts at start + 60 k
 * </pre>
 * A packet is exactly 16 + 4 n bytes long.
 */
package com.evlaria.ble.obfuscated;
