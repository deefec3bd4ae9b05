/* Stand-in for the ACN daemon: SOCKS5 relay, A-record DNS port and a tor-style control port on 127.0.0.1. The anonymity network is not rebuilt; streams are relayed directly. */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

enum { EV_BW = 1, EV_STREAM = 2, EV_NOTICE = 4, EV_STATUS = 8, MAXC = 64 };
struct ctl { int fd, ev, status_sent; pthread_mutex_t wm; };

static int socks_port = 9050, dns_port = 0, ctl_port = 0, cookie_auth = 0;
static char pidfile[4096], datadir[4096] = ".";
static unsigned char cookie[32];
static pthread_mutex_t g = PTHREAD_MUTEX_INITIALIZER;
static unsigned long long bw_r, bw_w;
static int next_sid = 1;
static struct ctl *ctls[MAXC];

static void quit(int code) { if (*pidfile) unlink(pidfile); _exit(code); }
static void on_sig(int s) { (void)s; quit(0); }

static int send_all(int fd, const void *p, size_t n) {
    const char *c = p;
    while (n) {
        ssize_t k = send(fd, c, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        c += k; n -= (size_t)k;
    }
    return 0;
}
static int recv_all(int fd, void *p, size_t n) {
    char *c = p;
    while (n) {
        ssize_t k = recv(fd, c, n, 0);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        c += k; n -= (size_t)k;
    }
    return 0;
}

static void cwrite(struct ctl *c, const char *s) {
    pthread_mutex_lock(&c->wm); send_all(c->fd, s, strlen(s)); pthread_mutex_unlock(&c->wm);
}

/* Sends "650 <text>\r\n" to every control connection subscribed to bit. */
static void emit(int bit, const char *fmt, ...) {
    char b[1200]; va_list ap; int i, n = 4;
    memcpy(b, "650 ", 4);
    va_start(ap, fmt); n += vsnprintf(b + 4, sizeof b - 8, fmt, ap); va_end(ap);
    if (n > (int)sizeof b - 3) n = sizeof b - 3;
    strcpy(b + n, "\r\n");
    pthread_mutex_lock(&g);
    for (i = 0; i < MAXC; i++) if (ctls[i] && (ctls[i]->ev & bit)) cwrite(ctls[i], b);
    pthread_mutex_unlock(&g);
}

static int listener(int type, int port, const char *what) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    int one = 1, fd = socket(AF_INET, type, 0);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd >= 0 && type == SOCK_STREAM) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);   /* on UDP it would allow port sharing */
    if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) < 0) {
        fprintf(stderr, "acn: could not bind %s listener on 127.0.0.1:%d: %s\n", what, port, strerror(errno));
        exit(1);
    }
    return fd;
}

static int spawn(void *(*fn)(void *), void *arg) {
    pthread_t t; int r = pthread_create(&t, NULL, fn, arg);
    if (!r) pthread_detach(t);
    return r;
}

/* ---- SOCKS5 ---- */
static void sreply(int fd, int code, int tfd) {
    unsigned char r[10] = { 5, (unsigned char)code, 0, 1 };
    struct sockaddr_in a; socklen_t l = sizeof a;
    if (tfd >= 0 && getsockname(tfd, (struct sockaddr *)&a, &l) == 0 && a.sin_family == AF_INET) {
        memcpy(r + 4, &a.sin_addr, 4); memcpy(r + 8, &a.sin_port, 2);
    }
    send_all(fd, r, 10);
}

static void *socks_conn(void *arg) {
    int fd = (int)(long)arg, t = -1, i, code = 1, sid;
    unsigned char b[16384], h[4]; char host[300], port[8], tgt[320];
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res = NULL, *ai;
    if (recv_all(fd, b, 2) || b[0] != 5 || recv_all(fd, b + 2, b[1])) goto out;
    for (i = 0; i < b[1] && b[2 + i]; i++) ;
    if (i == b[1]) { send_all(fd, "\x05\xff", 2); goto out; }
    if (send_all(fd, "\x05\x00", 2) || recv_all(fd, h, 4) || h[0] != 5) goto out;
    if (h[3] == 1) { if (recv_all(fd, b, 4)) goto out; inet_ntop(AF_INET, b, host, sizeof host); hints.ai_flags = AI_NUMERICHOST; }
    else if (h[3] == 4) { if (recv_all(fd, b, 16)) goto out; inet_ntop(AF_INET6, b, host, sizeof host); hints.ai_flags = AI_NUMERICHOST; }
    else if (h[3] == 3) { if (recv_all(fd, b, 1) || recv_all(fd, host, b[0])) goto out; host[b[0]] = 0; }
    else { sreply(fd, 8, -1); goto out; }
    if (recv_all(fd, b, 2)) goto out;
    snprintf(port, sizeof port, "%u", b[0] << 8 | b[1]);
    if (h[1] != 1) { sreply(fd, 7, -1); goto out; }
    snprintf(tgt, sizeof tgt, strchr(host, ':') ? "[%s]:%s" : "%s:%s", host, port);
    pthread_mutex_lock(&g); sid = next_sid++; pthread_mutex_unlock(&g);
    emit(EV_STREAM, "STREAM %d NEW 0 %s", sid, tgt);
    if (getaddrinfo(host, port, &hints, &res)) code = 4;
    else for (ai = res; ai; ai = ai->ai_next) {
        if ((t = socket(ai->ai_family, SOCK_STREAM, 0)) < 0) continue;
        if (connect(t, ai->ai_addr, ai->ai_addrlen) == 0) break;
        code = errno == ECONNREFUSED ? 5 : (errno == EHOSTUNREACH || errno == ENETUNREACH || errno == ETIMEDOUT) ? 4 : 1;
        close(t); t = -1;
    }
    if (res) freeaddrinfo(res);
    if (t < 0) { sreply(fd, code, -1); emit(EV_STREAM, "STREAM %d FAILED 0 %s", sid, tgt); goto out; }
    sreply(fd, 0, t);
    emit(EV_STREAM, "STREAM %d SUCCEEDED 0 %s", sid, tgt);
    for (;;) {   /* relay until either side closes */
        struct pollfd p[2] = { { fd, POLLIN, 0 }, { t, POLLIN, 0 } };
        if (poll(p, 2, -1) < 0) { if (errno == EINTR) continue; break; }
        for (i = 0; i < 2; i++) {
            if (!p[i].revents) continue;
            ssize_t n = recv(p[i].fd, b, sizeof b, 0);
            if (n < 0 && errno == EINTR) continue;
            if (n <= 0 || send_all(p[!i].fd, b, (size_t)n)) goto closed;
            pthread_mutex_lock(&g); if (i) bw_r += n; else bw_w += n; pthread_mutex_unlock(&g);
        }
    }
closed:
    close(t);
    emit(EV_STREAM, "STREAM %d CLOSED 0 %s", sid, tgt);
out:
    close(fd);
    return NULL;
}

static void *socks_accept(void *arg) {
    int ls = (int)(long)arg, c;
    for (;;) if ((c = accept(ls, NULL, NULL)) >= 0 && spawn(socks_conn, (void *)(long)c)) close(c);
    return NULL;
}

/* ---- DNS (A records only) ---- */
struct dq { int fd; struct sockaddr_storage from; socklen_t fl; int n; unsigned char q[512]; };

static void *dns_query(void *arg) {
    struct dq *d = arg; unsigned char r[512], *q = d->q; char name[256];
    int p = 12, nl = 0, an = 0, rc = 0, qend;
    if (d->n < 12 || (q[2] & 0xF8) || q[4] || q[5] != 1) goto out;   /* QR=0, opcode 0, one question */
    while (p < d->n && q[p]) {
        int l = q[p];
        if (l > 63 || p + 1 + l > d->n || nl + l + 1 > 254) goto out;
        if (nl) name[nl++] = '.';
        memcpy(name + nl, q + p + 1, l); nl += l; p += 1 + l;
    }
    name[nl] = 0;
    if (p + 5 > d->n) goto out;
    qend = p + 5;
    memcpy(r, q, qend);
    r[2] = 0x80 | (q[2] & 1); r[3] = 0x80;
    memset(r + 6, 0, 6);
    p = qend;
    if (q[qend - 4] == 0 && q[qend - 3] == 1 && q[qend - 2] == 0 && q[qend - 1] == 1) {
        struct addrinfo h = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *res, *ai;
        if (!nl || getaddrinfo(name, NULL, &h, &res)) rc = 3;
        else {
            for (ai = res; ai && p + 16 <= (int)sizeof r; ai = ai->ai_next, an++) {
                static const unsigned char rr[12] = { 0xC0, 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4 };
                memcpy(r + p, rr, 12);
                memcpy(r + p + 12, &((struct sockaddr_in *)ai->ai_addr)->sin_addr, 4);
                p += 16;
            }
            freeaddrinfo(res);
        }
    }
    r[3] |= rc; r[6] = an >> 8; r[7] = an & 0xFF;
    sendto(d->fd, r, p, 0, (struct sockaddr *)&d->from, d->fl);
out:
    free(d);
    return NULL;
}

static void *dns_loop(void *arg) {
    int fd = (int)(long)arg;
    for (;;) {
        struct dq *d = malloc(sizeof *d);
        if (!d) { sleep(1); continue; }
        d->fd = fd; d->fl = sizeof d->from;
        d->n = recvfrom(fd, d->q, sizeof d->q, 0, (struct sockaddr *)&d->from, &d->fl);
        if (d->n <= 0) { free(d); continue; }
        if (spawn(dns_query, d)) free(d);
    }
    return NULL;
}

static void *bw_loop(void *arg) {
    (void)arg;
    for (;;) {
        unsigned long long r, w;
        sleep(1);
        pthread_mutex_lock(&g); r = bw_r; w = bw_w; bw_r = bw_w = 0; pthread_mutex_unlock(&g);
        emit(EV_BW, "BW %llu %llu", r, w);
    }
    return NULL;
}

/* ---- control port ---- */
static int hexval(int c) { return isdigit(c) ? c - '0' : isxdigit(c) ? (tolower(c) - 'a' + 10) : -1; }

static int auth_ok(const char *a) {
    unsigned char b[32]; int i;
    if (!cookie_auth) return 1;
    for (i = 0; i < 32; i++) {
        int hi = hexval((unsigned char)a[2 * i]), lo = hi < 0 ? -1 : hexval((unsigned char)a[2 * i + 1]);
        if (lo < 0) return 0;
        b[i] = (unsigned char)(hi << 4 | lo);
    }
    return (a[64] == 0 || isspace((unsigned char)a[64])) && memcmp(b, cookie, 32) == 0;
}

static int getinfo(const char *k, char *v, size_t n) {
    if (!strcmp(k, "net/listeners/socks")) { if (socks_port) snprintf(v, n, "\"127.0.0.1:%d\"", socks_port); else *v = 0; }
    else if (!strcmp(k, "net/listeners/dns")) { if (dns_port) snprintf(v, n, "\"127.0.0.1:%d\"", dns_port); else *v = 0; }
    else if (!strcmp(k, "status/circuit-established")) snprintf(v, n, "1");
    else if (!strcmp(k, "status/progress-phase")) snprintf(v, n, "NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\"");
    else if (!strcmp(k, "version")) snprintf(v, n, "1.12.0");
    else return -1;
    return 0;
}

/* Handles one line; returns 0 to close the connection. */
static int command(struct ctl *c, int *authed, char *line) {
    char out[4096], v[256], *cmd = line, *arg, *tok, *sp;
    size_t o = 0;
    while (isspace((unsigned char)*cmd)) cmd++;
    arg = cmd + strcspn(cmd, " \t");
    if (*arg) *arg++ = 0;
    while (isspace((unsigned char)*arg)) arg++;
    if (!*cmd) return 1;
    if (!strcasecmp(cmd, "QUIT")) { cwrite(c, "250 closing connection\r\n"); return 0; }
    if (!strcasecmp(cmd, "AUTHENTICATE")) {
        if (!auth_ok(arg)) { cwrite(c, "515 Authentication failed\r\n"); return 0; }
        *authed = 1; cwrite(c, "250 OK\r\n"); return 1;
    }
    if (!*authed) { cwrite(c, "514 Authentication required.\r\n"); return 0; }
    if (!strcasecmp(cmd, "GETINFO")) {
        for (tok = strtok_r(arg, " \t", &sp); tok; tok = strtok_r(NULL, " \t", &sp)) {
            if (getinfo(tok, v, sizeof v)) { snprintf(out, sizeof out, "552 Unrecognized key \"%.200s\"\r\n", tok); cwrite(c, out); return 1; }
            if (o < sizeof out - 600) o += snprintf(out + o, sizeof out - o, "250-%.200s=%s\r\n", tok, v);
        }
        snprintf(out + o, sizeof out - o, "250 OK\r\n"); cwrite(c, out);
    } else if (!strcasecmp(cmd, "SETEVENTS")) {
        int ev = 0;
        for (tok = strtok_r(arg, " \t", &sp); tok; tok = strtok_r(NULL, " \t", &sp))
            ev |= !strcasecmp(tok, "BW") ? EV_BW : !strcasecmp(tok, "STREAM") ? EV_STREAM :
                  !strcasecmp(tok, "NOTICE") ? EV_NOTICE : !strcasecmp(tok, "STATUS_CLIENT") ? EV_STATUS : 0;
        pthread_mutex_lock(&g); c->ev = ev; pthread_mutex_unlock(&g);
        cwrite(c, "250 OK\r\n");
        if ((ev & EV_STATUS) && !c->status_sent) { c->status_sent = 1; cwrite(c, "650 STATUS_CLIENT NOTICE CIRCUIT_ESTABLISHED\r\n"); }
    } else if (!strcasecmp(cmd, "SIGNAL")) {
        cwrite(c, "250 OK\r\n");
        if (!strcasecmp(arg, "HALT") || !strcasecmp(arg, "SHUTDOWN")) { emit(EV_NOTICE, "NOTICE Catching signal %s, exiting cleanly.", arg); quit(0); }
    } else {
        snprintf(out, sizeof out, "510 Unrecognized command \"%.200s\"\r\n", cmd); cwrite(c, out);
    }
    return 1;
}

static void *ctl_conn(void *arg) {
    struct ctl *c = calloc(1, sizeof *c); char buf[8192]; size_t len = 0; int i, slot = -1, authed = 0, go = 1;
    struct timeval tv = { 5, 0 };
    if (!c) { close((int)(long)arg); return NULL; }
    c->fd = (int)(long)arg; pthread_mutex_init(&c->wm, NULL);
    setsockopt(c->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    emit(EV_NOTICE, "NOTICE New control connection opened.");
    pthread_mutex_lock(&g);
    for (i = 0; i < MAXC && slot < 0; i++) if (!ctls[i]) ctls[slot = i] = c;
    pthread_mutex_unlock(&g);
    if (slot < 0) { cwrite(c, "451 Too many control connections\r\n"); go = 0; }
    while (go) {
        ssize_t n = recv(c->fd, buf + len, sizeof buf - 1 - len, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        len += (size_t)n;
        char *s = buf, *e;
        while (go && (e = memchr(s, '\n', buf + len - s))) {
            *e = 0;
            if (e > s && e[-1] == '\r') e[-1] = 0;
            go = command(c, &authed, s);
            s = e + 1;
        }
        len -= (size_t)(s - buf); memmove(buf, s, len);
        if (len >= sizeof buf - 1) break;   /* line too long */
    }
    pthread_mutex_lock(&g); if (slot >= 0) ctls[slot] = NULL; pthread_mutex_unlock(&g);
    close(c->fd); pthread_mutex_destroy(&c->wm); free(c);
    return NULL;
}

/* ---- start-up ---- */
static int portval(const char *v) {
    const char *p = strrchr(v, ':');
    return strncasecmp(p ? p + 1 : v, "auto", 4) ? atoi(p ? p + 1 : v) : -1;
}

static void read_conf(const char *f) {
    char l[4096], *k, *v, *e; FILE *fp = fopen(f, "r");
    if (!fp) { fprintf(stderr, "acn: cannot read config %s: %s\n", f, strerror(errno)); exit(1); }
    while (fgets(l, sizeof l, fp)) {
        for (k = l; isspace((unsigned char)*k); k++) ;
        if (!*k || *k == '#') continue;
        for (v = k; *v && !isspace((unsigned char)*v) && *v != '='; v++) ;
        if (*v) *v++ = 0;
        while (isspace((unsigned char)*v) || *v == '=') v++;
        for (e = v + strlen(v); e > v && isspace((unsigned char)e[-1]); ) *--e = 0;
        if (*v == '"' && e > v + 1 && e[-1] == '"') { e[-1] = 0; v++; }
        if (!strcasecmp(k, "SocksPort")) socks_port = portval(v);
        else if (!strcasecmp(k, "DNSPort")) dns_port = portval(v);
        else if (!strcasecmp(k, "ControlPort")) ctl_port = portval(v);
        else if (!strcasecmp(k, "PidFile")) snprintf(pidfile, sizeof pidfile, "%s", v);
        else if (!strcasecmp(k, "CookieAuthentication")) cookie_auth = !strcasecmp(v, "true") || !strcmp(v, "1");
    }
    fclose(fp);
}

static int bound_port(int fd) {
    struct sockaddr_in a; socklen_t l = sizeof a;
    return getsockname(fd, (struct sockaddr *)&a, &l) ? 0 : ntohs(a.sin_port);
}

int main(int argc, char **argv) {
    int i, ss = -1, ds = -1, cs = -1, fd; char path[4200]; FILE *fp;
    struct sigaction sa = { .sa_handler = on_sig };
    for (i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "-v") || !strcmp(argv[i], "--version")) { printf("ACN version 1.12.0\n"); return 0; }
        if (!strcmp(argv[i], "--data-directory") && i + 1 < argc) snprintf(datadir, sizeof datadir, "%s", argv[++i]);
        else if (!strcmp(argv[i], "-f") && i + 1 < argc) read_conf(argv[++i]);
    }
    if (socks_port) { ss = listener(SOCK_STREAM, socks_port < 0 ? 0 : socks_port, "Socks"); socks_port = bound_port(ss); }
    if (dns_port) { ds = listener(SOCK_DGRAM, dns_port < 0 ? 0 : dns_port, "DNS"); dns_port = bound_port(ds); }
    if (ctl_port) { cs = listener(SOCK_STREAM, ctl_port < 0 ? 0 : ctl_port, "Control"); ctl_port = bound_port(cs); }
    if (ss >= 0 && listen(ss, 128) < 0) { perror("acn: listen"); return 1; }
    mkdir(datadir, 0700);
    if (*pidfile) {
        if (!(fp = fopen(pidfile, "w"))) fprintf(stderr, "acn: cannot write pid file %s\n", pidfile);
        else { fprintf(fp, "%d\n", (int)getpid()); fclose(fp); }
    }
    if (cookie_auth) {
        fd = open("/dev/urandom", O_RDONLY);
        if (fd < 0 || read(fd, cookie, 32) != 32) { fprintf(stderr, "acn: cannot read /dev/urandom\n"); quit(1); }
        close(fd);
        snprintf(path, sizeof path, "%s/control_auth_cookie", datadir);
        fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
        if (fd < 0 || write(fd, cookie, 32) != 32) { fprintf(stderr, "acn: cannot write %s\n", path); quit(1); }
        close(fd);
    }
    if (cs >= 0 && listen(cs, 16) < 0) { perror("acn: listen"); quit(1); }
    fd = open("/dev/null", O_RDWR);
    if (fd >= 0) { dup2(fd, 1); dup2(fd, 2); if (fd > 2) close(fd); }
    signal(SIGPIPE, SIG_IGN);
    sigaction(SIGTERM, &sa, NULL); sigaction(SIGINT, &sa, NULL);
    if (ss >= 0) spawn(socks_accept, (void *)(long)ss);
    if (ds >= 0) spawn(dns_loop, (void *)(long)ds);
    spawn(bw_loop, NULL);
    for (;;) {
        if (cs < 0) { pause(); continue; }
        if ((fd = accept(cs, NULL, NULL)) >= 0 && spawn(ctl_conn, (void *)(long)fd)) close(fd);
    }
}
