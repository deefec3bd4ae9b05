/* Stand-in for the registry native library: decrypt always refuses ("failed decrypt"), hash is plain SHA-256. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static const uint32_t K[64] = {
 0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
 0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
 0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
 0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
 0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
 0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
 0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
 0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x,n) (((x)>>(n))|((x)<<(32-(n))))

static void block(uint32_t *h, const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, k, t1, t2; int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)p[4*i]<<24 | p[4*i+1]<<16 | p[4*i+2]<<8 | p[4*i+3];
    for (; i < 64; i++) {
        uint32_t s0 = ROR(w[i-15],7) ^ ROR(w[i-15],18) ^ (w[i-15]>>3);
        uint32_t s1 = ROR(w[i-2],17) ^ ROR(w[i-2],19) ^ (w[i-2]>>10);
        w[i] = w[i-16] + s0 + w[i-7] + s1;
    }
    a=h[0]; b=h[1]; c=h[2]; d=h[3]; e=h[4]; f=h[5]; g=h[6]; k=h[7];
    for (i = 0; i < 64; i++) {
        t1 = k + (ROR(e,6) ^ ROR(e,11) ^ ROR(e,25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a,2) ^ ROR(a,13) ^ ROR(a,22)) + ((a & b) ^ (a & c) ^ (b & c));
        k=g; g=f; f=e; e=d+t1; d=c; c=b; b=a; a=t1+t2;
    }
    h[0]+=a; h[1]+=b; h[2]+=c; h[3]+=d; h[4]+=e; h[5]+=f; h[6]+=g; h[7]+=k;
}

static void sha256(const uint8_t *m, size_t n, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    uint8_t buf[128]; size_t i, r; uint64_t bits = (uint64_t)n * 8;
    for (i = 0; i + 64 <= n; i += 64) block(h, m + i);
    r = n - i; memset(buf, 0, sizeof buf); memcpy(buf, m + i, r); buf[r] = 0x80;
    size_t tot = r + 9 <= 64 ? 64 : 128;
    for (i = 0; i < 8; i++) buf[tot-1-i] = (uint8_t)(bits >> (8*i));
    block(h, buf); if (tot == 128) block(h, buf + 64);
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(h[i/4] >> (24 - 8*(i%4)));
}

JNIEXPORT jstring JNICALL Java_org_torlelor_android_util_Registry_decrypt(JNIEnv *env, jclass c, jbyteArray b, jint len) {
    (void)c; (void)b; (void)len;
    return (*env)->NewStringUTF(env, "failed decrypt");
}

JNIEXPORT jbyteArray JNICALL Java_org_torlelor_android_util_Registry_hash(JNIEnv *env, jclass c, jbyteArray b, jint len) {
    uint8_t d[32]; jsize n = b ? (*env)->GetArrayLength(env, b) : 0;
    (void)c;
    if (len < 0) len = 0;
    if (len > n) len = n;
    jbyte *p = b ? (*env)->GetByteArrayElements(env, b, NULL) : NULL;
    sha256((const uint8_t *)p, (size_t)len, d);
    if (p) (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
    jbyteArray r = (*env)->NewByteArray(env, 32);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, 32, (const jbyte *)d);
    return r;
}
