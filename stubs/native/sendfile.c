/*
 * Stand-in for the outside library libsendfile.so behind com.fenbetia.ufo.SendFile: hands the
 * folder's upgrade files to the drone over one TCP connection to <device.ip>:1025 (device.ip is the
 * Java system property, default 10.42.0.1). For each file that exists: 1 byte name length, the
 * name, 4-byte little-endian size, the file's bytes; then the connection is closed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define PORT 1025

/* The files HVideo and BVideo look for ("first" is only a marker and stays). */
static const char *names[] = { "root.jffs2", "root.sqsh4", "zImage", "usr.jffs2", "usr.sqsh4" };

static int sock = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int send_all(int fd, const void *p, size_t n)
{
	const char *c = p;

	while (n > 0) {
		ssize_t k = send(fd, c, n, MSG_NOSIGNAL);

		if (k <= 0)
			return -1;
		c += k;
		n -= k;
	}
	return 0;
}

static int send_one(int fd, const char *dir, const char *name)
{
	char path[4096], buf[65536];
	unsigned char head[4];
	FILE *f;
	long size;
	size_t k;
	int r = 0;

	snprintf(path, sizeof(path), "%s%s%s", dir, dir[0] && dir[strlen(dir) - 1] == '/' ? "" : "/", name);
	f = fopen(path, "rb");
	if (!f)
		return 1;	/* not there: nothing to send */
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	rewind(f);
	head[0] = strlen(name);
	if (send_all(fd, head, 1) < 0 || send_all(fd, name, head[0]) < 0)
		r = -1;
	head[0] = size;
	head[1] = size >> 8;
	head[2] = size >> 16;
	head[3] = size >> 24;
	if (r == 0 && send_all(fd, head, 4) < 0)
		r = -1;
	while (r == 0 && size > 0 && (k = fread(buf, 1, sizeof(buf), f)) > 0) {
		if (send_all(fd, buf, k) < 0)
			r = -1;
		size -= k;
	}
	if (r == 0 && size != 0)
		r = -1;
	fclose(f);
	return r;
}

/* System.getProperty("device.ip", "10.42.0.1") into ip. */
static void device_ip(JNIEnv *env, char *ip, size_t n)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get,
			(*env)->NewStringUTF(env, "device.ip"), (*env)->NewStringUTF(env, "10.42.0.1"));
	const char *s = (*env)->GetStringUTFChars(env, v, NULL);

	snprintf(ip, n, "%s", s);
	(*env)->ReleaseStringUTFChars(env, v, s);
}

/* Sends the files synchronously; 0 when every file there was sent whole, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_SendFile_StartSendFile(JNIEnv *env, jclass cls,
		jstring folder)
{
	struct sockaddr_in a;
	struct timeval tv = { 10, 0 };
	const char *dir;
	char ip[64];
	int fd, i, k, sent = 0, r = 0;

	if (!folder)
		return -1;
	device_ip(env, ip, sizeof(ip));
	memset(&a, 0, sizeof(a));
	a.sin_family = AF_INET;
	a.sin_port = htons(PORT);
	if (inet_pton(AF_INET, ip, &a.sin_addr) != 1)
		return -1;
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return -1;
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));	/* bounds connect and send */
	if (connect(fd, (struct sockaddr *) &a, sizeof(a)) < 0) {
		close(fd);
		return -1;
	}
	pthread_mutex_lock(&lock);
	sock = fd;
	pthread_mutex_unlock(&lock);
	dir = (*env)->GetStringUTFChars(env, folder, NULL);
	for (i = 0; r == 0 && i < (int) (sizeof(names) / sizeof(names[0])); i++) {
		k = send_one(fd, dir, names[i]);
		if (k < 0)
			r = -1;
		else if (k == 0)
			sent++;
	}
	(*env)->ReleaseStringUTFChars(env, folder, dir);
	pthread_mutex_lock(&lock);
	if (sock != fd)
		r = -1;	/* StopSendFile ended it */
	sock = -1;
	pthread_mutex_unlock(&lock);
	close(fd);
	return r == 0 && sent > 0 ? 0 : -1;
}

/* Ends a connection still open; StartSendFile then stops and closes it. */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_SendFile_StopSendFile(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (sock >= 0) {
		shutdown(sock, SHUT_RDWR);
		sock = -1;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}
