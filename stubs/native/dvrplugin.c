/*
 * Stand-in for libdvrplugin, the TVR30 live video decoder library, which can't be had here.
 * DVRPlayer.startStreaming connects to the device, sends the request text it is given, reads the
 * reply's header and then hands every frame to DVRPlayer.onNewFrameDecoded until that returns
 * true or the stream ends. A frame is the channel (from 0), width and height as 4-byte big-endian
 * ints, then width*height 4-byte big-endian ARGB pixels; the stride is the width.
 */
#include <jni.h>

#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_HEADER 4096
#define MAX_SIDE 4096

static int connect_to(const char *host, int port)
{
	char service[16];
	struct addrinfo hints, *addresses, *address;
	int fd = -1;

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &addresses) != 0)
		return -1;
	for (address = addresses; address != NULL; address = address->ai_next) {
		fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
		if (fd < 0)
			continue;
		if (connect(fd, address->ai_addr, address->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(addresses);
	return fd;
}

static int write_all(int fd, const char *data, size_t length)
{
	while (length > 0) {
		ssize_t written = send(fd, data, length, MSG_NOSIGNAL);
		if (written <= 0)
			return 0;
		data += written;
		length -= (size_t) written;
	}
	return 1;
}

/* 1 when length bytes were read, 0 when the stream ended or failed first */
static int read_all(int fd, unsigned char *data, size_t length)
{
	while (length > 0) {
		ssize_t count = recv(fd, data, length, 0);
		if (count <= 0)
			return 0;
		data += count;
		length -= (size_t) count;
	}
	return 1;
}

/* Reads the reply's header up to its blank line (LF or CRLF line ends); 1 for a 200 reply. */
static int read_header(int fd)
{
	char header[MAX_HEADER + 1];
	size_t length = 0;
	int code;

	while (length < MAX_HEADER) {
		if (!read_all(fd, (unsigned char *) header + length, 1))
			return 0;
		length++;
		header[length] = '\0';
		if ((length >= 2 && strcmp(header + length - 2, "\n\n") == 0)
				|| (length >= 3 && strcmp(header + length - 3, "\n\r\n") == 0)) {
			return sscanf(header, "HTTP/1.%*d %d", &code) == 1 && code == 200;
		}
	}
	return 0;
}

static int32_t big_endian(const unsigned char *bytes)
{
	return (int32_t) (((uint32_t) bytes[0] << 24) | ((uint32_t) bytes[1] << 16) | ((uint32_t) bytes[2] << 8) | bytes[3]);
}

JNIEXPORT jboolean JNICALL Java_styx_mobile_video_TVR30_DVRPlayer_startStreaming(JNIEnv *env, jobject player,
		jstring host, jint port, jstring requestData, jintArray channelsWidth, jintArray channelsHeight)
{
	jmethodID onNewFrameDecoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, player), "onNewFrameDecoded", "(IIII[I)Z");
	const char *hostName = (*env)->GetStringUTFChars(env, host, NULL);
	int fd = connect_to(hostName, port);
	(*env)->ReleaseStringUTFChars(env, host, hostName);
	if (onNewFrameDecoded == NULL || fd < 0)
		return JNI_FALSE;

	const char *request = (*env)->GetStringUTFChars(env, requestData, NULL);
	int sent = write_all(fd, request, strlen(request));
	(*env)->ReleaseStringUTFChars(env, requestData, request);
	if (!sent || !read_header(fd)) {
		close(fd);
		return JNI_FALSE;
	}

	unsigned char head[12];
	unsigned char *bytes = NULL;
	jint *pixels = NULL;
	jboolean stop = JNI_FALSE;
	while (!stop && read_all(fd, head, sizeof head)) {
		jint channel = big_endian(head), width = big_endian(head + 4), height = big_endian(head + 8);
		if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE)
			break;
		size_t count = (size_t) width * (size_t) height;
		bytes = realloc(bytes, count * 4);
		pixels = realloc(pixels, count * sizeof(jint));
		if (bytes == NULL || pixels == NULL || !read_all(fd, bytes, count * 4))
			break;
		for (size_t i = 0; i < count; i++)
			pixels[i] = big_endian(bytes + i * 4);

		jintArray image = (*env)->NewIntArray(env, (jsize) count);
		if (image == NULL)
			break;
		(*env)->SetIntArrayRegion(env, image, 0, (jsize) count, pixels);
		stop = (*env)->CallBooleanMethod(env, player, onNewFrameDecoded, channel, width, height, width, image);
		(*env)->DeleteLocalRef(env, image);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	free(bytes);
	free(pixels);
	close(fd);
	return JNI_TRUE;
}
