/* Stand-in for pdnsd: a plain UDP DNS forwarder to one upstream server (no cache). The device's tunnel is not rebuilt. */
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>
#ifndef IP_FREEBIND
#define IP_FREEBIND 15
#endif

static char srv_ip[64], srv_port[16] = "53", up_ip[64], up_port[16] = "53", cache_dir[4096], pidfile[4200];
static int daemon_on, timeout_s = 10, lfd;
static struct addrinfo *up;

struct q { struct sockaddr_storage from; socklen_t fl; int n; unsigned char b[4096]; };

static void on_sig(int s) { (void)s; if (*pidfile) unlink(pidfile); _exit(0); }

static void set(const char *sec, const char *k, const char *v) {
    int g = !strcasecmp(sec, "global"), s = !strcasecmp(sec, "server");
#define CP(dst) snprintf(dst, sizeof dst, "%s", v)
    if (g && !strcasecmp(k, "server_ip")) CP(srv_ip);
    else if (g && !strcasecmp(k, "server_port")) CP(srv_port);
    else if (g && !strcasecmp(k, "cache_dir")) CP(cache_dir);
    else if (g && !strcasecmp(k, "daemon")) daemon_on = !strcasecmp(v, "on") || !strcasecmp(v, "yes") || !strcasecmp(v, "true");
    else if (s && !*up_ip && !strcasecmp(k, "ip")) CP(up_ip);
    else if (s && !strcasecmp(k, "port")) CP(up_port);
    else if (s && !strcasecmp(k, "timeout")) timeout_s = atoi(v) > 0 ? atoi(v) : 10;
}

/* Reads "section { name = value; ... }" blocks; '#' starts a comment. */
static int read_conf(const char *path) {
    char buf[65536], sec[32] = "", word[64], val[4096]; size_t n, i = 0, w, e;
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    n = fread(buf, 1, sizeof buf - 1, f); fclose(f); buf[n] = 0;
    while (i < n) {
        char c = buf[i];
        if (isspace((unsigned char)c) || c == ';') { i++; continue; }
        if (c == '#') { while (i < n && buf[i] != '\n') i++; continue; }
        if (c == '}') { *sec = 0; i++; continue; }
        for (w = 0; i < n && (isalnum((unsigned char)buf[i]) || buf[i] == '_'); i++) if (w < sizeof word - 1) word[w++] = buf[i];
        word[w] = 0;
        while (i < n && isspace((unsigned char)buf[i])) i++;
        if (!w) { i++; continue; }
        if (buf[i] == '{') { snprintf(sec, sizeof sec, "%s", word); i++; continue; }
        if (buf[i] != '=') continue;
        for (i++; i < n && isspace((unsigned char)buf[i]); i++) ;
        for (e = 0; i < n && buf[i] != ';' && buf[i] != '}' && buf[i] != '\n'; i++) if (e < sizeof val - 1) val[e++] = buf[i];
        while (e && isspace((unsigned char)val[e - 1])) e--;
        val[e] = 0;
        if (e >= 2 && val[0] == '"' && val[e - 1] == '"') { val[e - 1] = 0; set(sec, word, val + 1); }
        else set(sec, word, val);
    }
    return 0;
}

static void *serve(void *arg) {
    struct q *q = arg; unsigned char r[4096]; int fd, n = -1, p = 12, left = timeout_s * 1000;
    if ((fd = socket(up->ai_family, SOCK_DGRAM, 0)) >= 0 && connect(fd, up->ai_addr, up->ai_addrlen) == 0 &&
        send(fd, q->b, q->n, 0) == q->n) {
        while (left > 0) {
            struct pollfd pf = { fd, POLLIN, 0 };
            if (poll(&pf, 1, 1000) <= 0) { left -= 1000; continue; }
            n = recv(fd, r, sizeof r, 0);
            if (n >= 12 && r[0] == q->b[0] && r[1] == q->b[1]) break;
            if (n < 0 && errno == ECONNREFUSED) break;
            n = -1;
        }
    }
    if (fd >= 0) close(fd);
    if (n < 0) {   /* SERVFAIL: header + first question */
        if (q->b[4] || q->b[5]) {
            while (p < q->n && q->b[p] && q->b[p] < 64) p += q->b[p] + 1;
            p = p + 5 <= q->n ? p + 5 : 12;
        }
        memcpy(r, q->b, p); memset(r + 6, 0, 6);
        r[2] = 0x80 | (q->b[2] & 0x79); r[3] = 0x80 | 2;
        r[4] = 0; r[5] = p > 12;
        n = p;
    }
    sendto(lfd, r, n, 0, (struct sockaddr *)&q->from, q->fl);
    free(q);
    return NULL;
}

static struct addrinfo *addr(const char *ip, const char *port) {
    struct addrinfo h = { .ai_socktype = SOCK_DGRAM, .ai_flags = AI_NUMERICHOST | AI_NUMERICSERV }, *r = NULL;
    return getaddrinfo(ip, port, &h, &r) ? NULL : r;
}

int main(int argc, char **argv) {
    const char *conf = NULL; struct addrinfo *la; int i, one = 1;   /* no SO_REUSEADDR: on UDP it would let a second server share the port */
    for (i = 1; i < argc; i++) if (!strcmp(argv[i], "-c") && i + 1 < argc) conf = argv[++i];
    if (!conf || read_conf(conf)) { fprintf(stderr, "pdnsd: cannot read config file %s\n", conf ? conf : "(none given, use -c FILE)"); return 2; }
    if (!*srv_ip || !*up_ip) { fprintf(stderr, "pdnsd: config needs global.server_ip and server.ip\n"); return 2; }
    if (!(la = addr(srv_ip, srv_port)) || !(up = addr(up_ip, up_port))) { fprintf(stderr, "pdnsd: bad address or port in config\n"); return 2; }
    lfd = socket(la->ai_family, SOCK_DGRAM, 0);
    if (lfd >= 0) setsockopt(lfd, IPPROTO_IP, IP_FREEBIND, &one, sizeof one);
    if (lfd < 0 || bind(lfd, la->ai_addr, la->ai_addrlen) < 0) {
        fprintf(stderr, "pdnsd: cannot bind %s:%s: %s\n", srv_ip, srv_port, strerror(errno)); return 1;
    }
    freeaddrinfo(la);
    if (daemon_on) {
        pid_t pid = fork();
        if (pid < 0) { perror("pdnsd: fork"); return 1; }
        if (pid > 0) _exit(0);
        setsid();
        int fd = open("/dev/null", O_RDWR);
        if (fd >= 0) { dup2(fd, 0); dup2(fd, 1); dup2(fd, 2); if (fd > 2) close(fd); }
        if (*cache_dir) {
            snprintf(pidfile, sizeof pidfile, "%s/pdnsd.pid", cache_dir);
            FILE *f = fopen(pidfile, "w");
            if (f) { fprintf(f, "%d\n", (int)getpid()); fclose(f); } else *pidfile = 0;
        }
    }
    signal(SIGPIPE, SIG_IGN); signal(SIGTERM, on_sig); signal(SIGINT, on_sig);
    for (;;) {
        struct q *q = malloc(sizeof *q); pthread_t t;
        if (!q) { sleep(1); continue; }
        q->fl = sizeof q->from;
        q->n = recvfrom(lfd, q->b, sizeof q->b, 0, (struct sockaddr *)&q->from, &q->fl);
        if (q->n < 12 || (q->b[2] & 0x80) || pthread_create(&t, NULL, serve, q)) free(q);
        else pthread_detach(t);
    }
}
