/*
 * STAND-IN for the native engine library "hdepjni" of the Embedded Process (not part of the
 * product). It exports the natives com.ralnoro.hadoop.ep.EPNativeInterface declares and runs no
 * program: it passes rows through. It copies the input HDMD it is given, lays each input column
 * out as a 4-byte indicator followed by the value, reports that layout (getHdmdColumnsOffset),
 * answers output metadata describing the same layout, and tktsExecute copies the rows of each
 * filled input buffer into empty output buffers until input ends, then signals end of output.
 * Buffers not marked for direct copy hold records to parse by the HDMD (delimited text lines):
 * their fields are laid out as rows first (text and numeric columns; others come out null).
 * Memory is real (malloc, memory-mapped files); the queues block like the engine's. It decodes
 * no password.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define FLAG_MAPPED_BUFFER 0x2
#define FLAG_USE_DIRECT_COPY 0x10
#define RECFM_NATIVE 10
#define IND_LEN 4
#define DEFAULT_FETCH_SIZE 1024
#if __BYTE_ORDER__ == __ORDER_BIG_ENDIAN__
#define NATIVE_ORDER "BIG_ENDIAN"
#else
#define NATIVE_ORDER "LITTLE_ENDIAN"
#endif

#define JNIFN(name) JNICALL Java_com_ralnoro_hadoop_ep_EPNativeInterface_##name

typedef struct {
  jint id;
  jlong addr, len, cap;
  jint rows, flags, fd, reallocs;
} buf_t;

/* A blocking FIFO of buffers with a writer count; closed once its last writer is done. */
typedef struct {
  pthread_mutex_t mu;
  pthread_cond_t cv;
  buf_t *items;
  int head, count, size;
  int writers, closed;
} queue_t;

typedef struct {
  char *attrs;      /* the column's attributes as written, without offset/indoffset/indlength */
  long off, ind_off, size;
  char type[32];
} col_t;

typedef struct {
  queue_t in_empty, in_filled, out_empty, out_filled;
  int fetch_size;
  char byteorder[64];
  int ncols;
  col_t *cols;
  long rec_len;
  char delim;       /* the field separator of delimited text records */
  char *out_xml;
  int ds2_fd;
  char ds2_path[4096];
} task_t;

static void q_init(queue_t *q) {
  memset(q, 0, sizeof(*q));
  pthread_mutex_init(&q->mu, NULL);
  pthread_cond_init(&q->cv, NULL);
}

static void q_free(queue_t *q) {
  free(q->items);
  pthread_mutex_destroy(&q->mu);
  pthread_cond_destroy(&q->cv);
}

static void q_put(queue_t *q, buf_t b) {
  pthread_mutex_lock(&q->mu);
  if (q->count == q->size) {
    int size = q->size ? q->size * 2 : 16;
    buf_t *items = malloc(sizeof(buf_t) * size);
    for (int i = 0; i < q->count; i++) items[i] = q->items[(q->head + i) % q->size];
    free(q->items);
    q->items = items;
    q->size = size;
    q->head = 0;
  }
  q->items[(q->head + q->count++) % q->size] = b;
  pthread_cond_broadcast(&q->cv);
  pthread_mutex_unlock(&q->mu);
}

/* Blocks until a buffer comes (returns 1) or the queue is closed and empty (returns 0). */
static int q_get(queue_t *q, buf_t *b) {
  int ok = 0;
  pthread_mutex_lock(&q->mu);
  while (q->count == 0 && !q->closed) pthread_cond_wait(&q->cv, &q->mu);
  if (q->count > 0) {
    *b = q->items[q->head];
    q->head = (q->head + 1) % q->size;
    q->count--;
    ok = 1;
  }
  pthread_mutex_unlock(&q->mu);
  return ok;
}

static int q_add_writers(queue_t *q, int n) {
  pthread_mutex_lock(&q->mu);
  q->writers += n;
  int w = q->writers;
  pthread_mutex_unlock(&q->mu);
  return w;
}

static int q_writer_done(queue_t *q) {
  pthread_mutex_lock(&q->mu);
  if (--q->writers <= 0) q->closed = 1;
  int w = q->writers;
  pthread_cond_broadcast(&q->cv);
  pthread_mutex_unlock(&q->mu);
  return w;
}

static void q_reset(queue_t *q) {
  pthread_mutex_lock(&q->mu);
  q->writers = 0;
  q->closed = 0;
  pthread_mutex_unlock(&q->mu);
}

static void q_close(queue_t *q) {
  pthread_mutex_lock(&q->mu);
  q->closed = 1;
  pthread_cond_broadcast(&q->cv);
  pthread_mutex_unlock(&q->mu);
}

static task_t *task_of(jlong cfg) { return (task_t *) (intptr_t) cfg; }

/* ---- HDMD ---------------------------------------------------------------------------------- */

/* Finds attribute name="value" inside tag [p, end); copies the value into out. */
static int attr_value(const char *p, const char *end, const char *name, char *out, size_t outlen) {
  size_t n = strlen(name);
  for (const char *s = p; s + n + 2 < end; s++) {
    if ((s == p || s[-1] == ' ' || s[-1] == '\t' || s[-1] == '\n' || s[-1] == '\r')
        && strncmp(s, name, n) == 0 && s[n] == '=' && (s[n + 1] == '"' || s[n + 1] == '\'')) {
      const char *v = s + n + 2, *q = memchr(v, s[n + 1], end - v);
      if (!q) return 0;
      size_t len = (size_t) (q - v) < outlen - 1 ? (size_t) (q - v) : outlen - 1;
      memcpy(out, v, len);
      out[len] = 0;
      return 1;
    }
  }
  return 0;
}

/* Bytes a column's value takes in a record. */
static long slot_size(const char *type, long bytelength, long charlength, int bpc) {
  static const char *eight[] = {"DOUBLE", "DATE", "TIME", "TIMESTAMP", "DATETIME", "BIGINT", 0};
  static const char *four[] = {"INT", "REAL", "FLOAT", 0};
  for (int i = 0; eight[i]; i++) if (!strcasecmp(type, eight[i])) return 8;
  for (int i = 0; four[i]; i++) if (!strcasecmp(type, four[i])) return 4;
  if (!strcasecmp(type, "SMALLINT")) return 2;
  if (!strcasecmp(type, "TINYINT")) return 1;
  if (!strcasecmp(type, "DECIMAL") || !strcasecmp(type, "NUMERIC")) return 3 + 16;
  if (bytelength > 0) return bytelength;
  return charlength * (bpc > 0 ? bpc : 1);
}

/* Copies the attributes of a tag, leaving out the layout ones this library sets. */
static char *copy_attrs(const char *p, const char *end) {
  static const char *layout[] = {"offset", "indoffset", "indlength", 0};
  char *out = malloc(end - p + 1);
  size_t o = 0;
  const char *s = p;
  while (s < end) {
    while (s < end && (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r')) s++;
    const char *eq = memchr(s, '=', end - s);
    if (!eq || eq + 1 >= end) break;
    const char *close = memchr(eq + 2, eq[1], end - eq - 2);
    if (!close) break;
    int skip = 0;
    for (int i = 0; layout[i]; i++)
      if ((size_t) (eq - s) == strlen(layout[i]) && !strncmp(s, layout[i], eq - s)) skip = 1;
    if (!skip) {
      out[o++] = ' ';
      memcpy(out + o, s, close + 1 - s);
      o += close + 1 - s;
    }
    s = close + 1;
  }
  out[o] = 0;
  return out;
}

/* Reads the columns of the input HDMD and lays them out: indicator, then value, per column. */
static void layout_columns(task_t *t, const char *xml, size_t len, int bpc) {
  const char *end = xml + len, *p = xml;
  char v[64];
  strcpy(t->byteorder, NATIVE_ORDER);
  t->delim = ',';
  const char *sep = memmem(xml, len, "<fieldsep", 9);
  if (sep) {
    const char *gt = memchr(sep, '>', end - sep);
    if (gt && attr_value(sep + 9, gt, "fieldSeperatorCodePoint", v, sizeof v))
      t->delim = (v[0] >= '0' && v[0] <= '9') ? (char) atoi(v) : v[0];
  }
  const char *root = memmem(xml, len, "<hdmd", 5);
  if (root) {
    const char *gt = memchr(root, '>', end - root);
    if (gt && attr_value(root + 5, gt, "byteorder", v, sizeof v)) snprintf(t->byteorder, sizeof t->byteorder, "%s", v);
  }
  while ((p = memmem(p, end - p, "<column", 7)) != NULL) {
    p += 7;
    if (*p != ' ' && *p != '\t' && *p != '\n' && *p != '\r' && *p != '/' && *p != '>') continue;
    const char *gt = memchr(p, '>', end - p);
    if (!gt) break;
    const char *tag_end = (gt > p && gt[-1] == '/') ? gt - 1 : gt;
    char type[32] = "";
    long bytelength = 0, charlength = 0;
    attr_value(p, tag_end, "type", type, sizeof type);
    if (attr_value(p, tag_end, "bytelength", v, sizeof v)) bytelength = atol(v);
    if (attr_value(p, tag_end, "charlength", v, sizeof v)) charlength = atol(v);
    t->cols = realloc(t->cols, sizeof(col_t) * (t->ncols + 1));
    col_t *c = &t->cols[t->ncols++];
    c->attrs = copy_attrs(p, tag_end);
    c->ind_off = t->rec_len;
    c->off = t->rec_len + IND_LEN;
    c->size = slot_size(type, bytelength, charlength, bpc);
    snprintf(c->type, sizeof c->type, "%s", type);
    t->rec_len = c->off + c->size;
    p = gt;
  }
}

static void build_output_xml(task_t *t) {
  size_t size = 256;
  for (int i = 0; i < t->ncols; i++) size += strlen(t->cols[i].attrs) + 96;
  char *x = malloc(size);
  size_t o = sprintf(x, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        "<hdmd recfm=\"NATIVE\" byteorder=\"%s\">\n<columns>\n", t->byteorder);
  for (int i = 0; i < t->ncols; i++) {
    col_t *c = &t->cols[i];
    o += sprintf(x + o, "<column%s offset=\"%ld\" indoffset=\"%ld\" indlength=\"%d\"/>\n", c->attrs,
                 c->off, c->ind_off, IND_LEN);
  }
  sprintf(x + o, "</columns>\n</hdmd>\n");
  t->out_xml = x;
}

/* ---- memory -------------------------------------------------------------------------------- */

static long page_round(long len) {
  long page = sysconf(_SC_PAGESIZE);
  if (len < 1) len = 1;
  return (len + page - 1) / page * page;
}

/* Grows an output buffer with the allocator its owner frees it with. */
static int grow(buf_t *b, long need) {
  if (b->flags & FLAG_MAPPED_BUFFER) {
    long cap = page_round(need);
    if (b->fd < 0 || ftruncate(b->fd, cap) != 0) return 0;
    void *a = mremap((void *) (intptr_t) b->addr, b->cap, cap, MREMAP_MAYMOVE);
    if (a == MAP_FAILED) return 0;
    b->addr = (jlong) (intptr_t) a;
    b->cap = cap;
  } else {
    void *a = realloc((void *) (intptr_t) b->addr, need);
    if (!a) return 0;
    b->addr = (jlong) (intptr_t) a;
    b->cap = need;
  }
  b->reallocs++;
  return 1;
}

/* ---- environment and task ------------------------------------------------------------------ */

JNIEXPORT jlong JNIFN(embeddedBootstrap)(JNIEnv *env, jobject self, jstring tkPath, jlong maxMemory) {
  return 1;
}

JNIEXPORT jboolean JNIFN(destroyCoreEnvironment)(JNIEnv *env, jobject self, jlong envh) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNIFN(destroyTKEnvironment)(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

JNIEXPORT jlong JNIFN(createTaskEnvironment)(JNIEnv *env, jobject self, jlong envh, jshortArray shorts,
    jintArray ints, jlongArray longs, jbooleanArray booleans, jcharArray chars, jobjectArray strings) {
  jint n[13];
  jlong mem[10];
  if ((*env)->GetArrayLength(env, ints) < 13 || (*env)->GetArrayLength(env, longs) < 10) return -1;
  (*env)->GetIntArrayRegion(env, ints, 0, 13, n);
  (*env)->GetLongArrayRegion(env, longs, 0, 10, mem);
  if (mem[0] == 0 || mem[1] <= 0) return -1;
  task_t *t = calloc(1, sizeof(task_t));
  q_init(&t->in_empty);
  q_init(&t->in_filled);
  q_init(&t->out_empty);
  q_init(&t->out_filled);
  t->ds2_fd = -1;
  /* {inputBuffers, outputBuffers, inputThreads, outputThreads, computeTKThreads, mapTaskCount,
      sasSessionCEI, outputCEI, optimalRowArraySize, nullBehavior, bytesPerCharacter, ...} */
  t->fetch_size = n[8] > 0 ? n[8] : DEFAULT_FETCH_SIZE;
  /* The HDMD buffer is freed when this call returns: lay it out now. */
  layout_columns(t, (const char *) (intptr_t) mem[0], (size_t) mem[1], n[10]);
  build_output_xml(t);
  return (jlong) (intptr_t) t;
}

JNIEXPORT jint JNIFN(destroyTaskEnvironment)(JNIEnv *env, jobject self, jlong cfg) {
  task_t *t = task_of(cfg);
  if (!t) return -1;
  if (t->ds2_fd >= 0) close(t->ds2_fd);
  for (int i = 0; i < t->ncols; i++) free(t->cols[i].attrs);
  free(t->cols);
  free(t->out_xml);
  q_free(&t->in_empty);
  q_free(&t->in_filled);
  q_free(&t->out_empty);
  q_free(&t->out_filled);
  free(t);
  return 0;
}

JNIEXPORT jint JNIFN(tktsDriverConnect)(JNIEnv *env, jobject self, jlong cfg) { return cfg ? 0 : -1; }

JNIEXPORT jint JNIFN(tktsDriverDisconnect)(JNIEnv *env, jobject self, jlong cfg) { return cfg ? 0 : -1; }

JNIEXPORT jint JNIFN(tktsPrepare)(JNIEnv *env, jobject self, jlong cfg) { return cfg ? 0 : -1; }

JNIEXPORT jint JNIFN(getFetchSize)(JNIEnv *env, jobject self, jlong cfg) {
  return task_of(cfg)->fetch_size;
}

JNIEXPORT jlongArray JNIFN(getHdmdColumnsOffset)(JNIEnv *env, jobject self, jlong cfg) {
  task_t *t = task_of(cfg);
  jlongArray result = (*env)->NewLongArray(env, 4 * t->ncols + 1);
  jlong *v = malloc(sizeof(jlong) * (4 * t->ncols + 1));
  for (int i = 0; i < t->ncols; i++) {
    v[4 * i] = i + 1;
    v[4 * i + 1] = t->cols[i].off;
    v[4 * i + 2] = t->cols[i].ind_off;
    v[4 * i + 3] = IND_LEN;
  }
  v[4 * t->ncols] = t->rec_len;
  (*env)->SetLongArrayRegion(env, result, 0, 4 * t->ncols + 1, v);
  free(v);
  return result;
}

JNIEXPORT jbyteArray JNIFN(getOutputMetaData)(JNIEnv *env, jobject self, jlong cfg) {
  task_t *t = task_of(cfg);
  jsize len = (jsize) strlen(t->out_xml);
  jbyteArray result = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) t->out_xml);
  return result;
}

/* One text field into its column's slot; returns the indicator (value length, -1 null: an
   empty field). */
static int32_t put_field(const col_t *c, char *slot, const char *f, long n) {
  char num[64];
  if (n == 0) return -1;
  if (!strcasecmp(c->type, "CHAR") || !strcasecmp(c->type, "VARCHAR")) {
    n = n < c->size ? n : c->size;
    memcpy(slot, f, n);
    return (int32_t) n;
  }
  if (n >= (long) sizeof num) return -1;
  memcpy(num, f, n);
  num[n] = 0;
  char *e;
  double d = strtod(num, &e);
  if (*e) return -1;
  if (!strcasecmp(c->type, "DOUBLE")) memcpy(slot, &d, 8);
  else if (!strcasecmp(c->type, "REAL") || !strcasecmp(c->type, "FLOAT")) { float x = (float) d; memcpy(slot, &x, 4); }
  else if (!strcasecmp(c->type, "BIGINT")) { int64_t x = (int64_t) d; memcpy(slot, &x, 8); }
  else if (!strcasecmp(c->type, "INT")) { int32_t x = (int32_t) d; memcpy(slot, &x, 4); }
  else if (!strcasecmp(c->type, "SMALLINT")) { int16_t x = (int16_t) d; memcpy(slot, &x, 2); }
  else if (!strcasecmp(c->type, "TINYINT")) { int8_t x = (int8_t) d; memcpy(slot, &x, 1); }
  else return -1;
  return (int32_t) c->size;
}

/* Lays out the delimited text lines of a buffer as rows (malloc'd into *rows); returns their count. */
static long rip_lines(task_t *t, const char *p, const char *end, char **rows) {
  long n = 0, cap = 0;
  *rows = NULL;
  while (p < end) {
    const char *eol = memchr(p, '\n', end - p), *le = eol ? eol : end;
    if (le > p && le[-1] == '\r') le--;
    if (n == cap) {
      cap = cap ? 2 * cap : 64;
      *rows = realloc(*rows, cap * t->rec_len);
    }
    char *row = *rows + n++ * t->rec_len;
    memset(row, 0, t->rec_len);
    const char *f = p;
    for (int i = 0; i < t->ncols; i++) {
      const char *fe = f;
      while (fe < le && *fe != t->delim) fe++;
      int32_t ind = f > le ? -1 : put_field(&t->cols[i], row + t->cols[i].off, f, fe - f);
      memcpy(row + t->cols[i].ind_off, &ind, IND_LEN);
      f = fe + 1;
    }
    p = eol ? eol + 1 : end;
  }
  return n;
}

/* Copies the rows of each filled input buffer into empty output buffers until input ends. */
JNIEXPORT jint JNIFN(tktsExecute)(JNIEnv *env, jobject self, jlong cfg) {
  task_t *t = task_of(cfg);
  int rc = 0;
  buf_t in, out;
  while (rc == 0 && q_get(&t->in_filled, &in)) {
    long rows = t->rec_len <= 0 ? 0 : in.rows > 0 ? in.rows : in.len / t->rec_len;
    char *ripped = NULL;
    if (t->rec_len > 0 && !(in.flags & FLAG_USE_DIRECT_COPY))
      rows = rip_lines(t, (const char *) (intptr_t) in.addr, (const char *) (intptr_t) in.addr + in.len, &ripped);
    const char *base = ripped ? ripped : (const char *) (intptr_t) in.addr;
    long done = 0;
    while (done < rows) {
      if (!q_get(&t->out_empty, &out)) { rc = 1; break; }
      if (out.cap < t->rec_len && !grow(&out, t->rec_len * (rows - done))) { rc = 2; break; }
      long fit = out.cap / t->rec_len, count = rows - done < fit ? rows - done : fit;
      const char *src = base + done * t->rec_len;
      memcpy((void *) (intptr_t) out.addr, src, count * t->rec_len);
      if (t->ds2_fd >= 0 && write(t->ds2_fd, src, count * t->rec_len) != count * t->rec_len) rc = 3;
      out.len = count * t->rec_len;
      out.rows = (jint) count;
      q_put(&t->out_filled, out);
      done += count;
    }
    free(ripped);
    q_put(&t->in_empty, in);
  }
  q_close(&t->out_filled);
  q_close(&t->in_empty);
  return rc;
}

JNIEXPORT jint JNIFN(getTruncations)(JNIEnv *env, jobject self, jlong cfg) { return 0; }

JNIEXPORT jint JNIFN(getTrancodeErrors)(JNIEnv *env, jobject self, jlong cfg) { return 0; }

/* ---- task queues ---------------------------------------------------------------------------- */

JNIEXPORT jint JNIFN(getInEmptyBuffer)(JNIEnv *env, jobject self, jlong cfg) {
  buf_t b;
  return q_get(&task_of(cfg)->in_empty, &b) ? b.id : -1;
}

JNIEXPORT jboolean JNIFN(putInFilledBuffer)(JNIEnv *env, jobject self, jlong cfg, jint id, jlong addr,
    jlong len, jlong cap, jint rows, jint flags, jint fd) {
  buf_t b = {id, addr, len, cap, rows, flags, fd, 0};
  q_put(&task_of(cfg)->in_filled, b);
  return JNI_TRUE;
}

JNIEXPORT jlongArray JNIFN(getOutFilledBuffer)(JNIEnv *env, jobject self, jlong cfg) {
  task_t *t = task_of(cfg);
  buf_t b;
  jlong v[8] = {0, -1, -1, 0, 0, 0, 0, 0};
  if (q_get(&t->out_filled, &b)) {
    jlong filled[8] = {b.addr, b.id, b.len, b.cap, b.rows, b.reallocs, RECFM_NATIVE, t->rec_len};
    memcpy(v, filled, sizeof v);
  }
  jlongArray result = (*env)->NewLongArray(env, 8);
  (*env)->SetLongArrayRegion(env, result, 0, 8, v);
  return result;
}

JNIEXPORT jboolean JNIFN(putOutEmptyBuffer)(JNIEnv *env, jobject self, jlong cfg, jint id, jlong addr,
    jlong len, jlong cap, jint flags, jint fd) {
  if (id < 0) return JNI_TRUE;
  buf_t b = {id, addr, 0, cap, 0, flags, fd, 0};
  q_put(&task_of(cfg)->out_empty, b);
  return JNI_TRUE;
}

JNIEXPORT jint JNIFN(inFilledBufferIncrementWriter)(JNIEnv *env, jobject self, jlong cfg, jint incr) {
  return q_add_writers(&task_of(cfg)->in_filled, incr);
}

JNIEXPORT jint JNIFN(outEmptyBufferIncrementWriter)(JNIEnv *env, jobject self, jlong cfg, jint incr) {
  return q_add_writers(&task_of(cfg)->out_empty, incr);
}

JNIEXPORT jint JNIFN(inEmptyBufferIncrementWriter)(JNIEnv *env, jobject self, jlong cfg, jint incr) {
  return q_add_writers(&task_of(cfg)->in_empty, incr);
}

JNIEXPORT jint JNIFN(outFilledBufferIncrementWriter)(JNIEnv *env, jobject self, jlong cfg, jint incr) {
  return q_add_writers(&task_of(cfg)->out_filled, incr);
}

JNIEXPORT jint JNIFN(inFilledBufferWriterDone)(JNIEnv *env, jobject self, jlong cfg) {
  return q_writer_done(&task_of(cfg)->in_filled);
}

JNIEXPORT jint JNIFN(outEmptyBufferWriterDone)(JNIEnv *env, jobject self, jlong cfg) {
  return q_writer_done(&task_of(cfg)->out_empty);
}

JNIEXPORT jint JNIFN(initializeInputQueueWriters)(JNIEnv *env, jobject self, jlong cfg) {
  q_reset(&task_of(cfg)->in_empty);
  q_reset(&task_of(cfg)->in_filled);
  return 0;
}

JNIEXPORT jint JNIFN(initializeOutputQueueWriters)(JNIEnv *env, jobject self, jlong cfg) {
  q_reset(&task_of(cfg)->out_empty);
  q_reset(&task_of(cfg)->out_filled);
  return 0;
}

JNIEXPORT jint JNIFN(flushOutEmptyBuffer)(JNIEnv *env, jobject self, jlong cfg) {
  queue_t *q = &task_of(cfg)->out_empty;
  pthread_mutex_lock(&q->mu);
  int count = q->count;
  q->count = 0;
  pthread_mutex_unlock(&q->mu);
  return count;
}

/* ---- queues handed over by handle (blob reader) --------------------------------------------- */

JNIEXPORT jint JNIFN(getBufferFromQueue)(JNIEnv *env, jobject self, jlong envh, jlong qh) {
  buf_t b;
  if (!qh) return -1;
  return q_get((queue_t *) (intptr_t) qh, &b) ? b.id : -1;
}

JNIEXPORT jboolean JNIFN(putBufferInQueue)(JNIEnv *env, jobject self, jlong envh, jlong qh,
    jlong phantom, jint id, jlong addr, jlong len, jlong cap, jint rows, jint flags) {
  if (!qh) return JNI_FALSE;
  buf_t b = {id, addr, len, cap, rows, flags, -1, 0};
  q_put((queue_t *) (intptr_t) qh, b);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNIFN(queueDone)(JNIEnv *env, jobject self, jlong envh, jlong qh) {
  if (!qh) return JNI_FALSE;
  q_close((queue_t *) (intptr_t) qh);
  return JNI_TRUE;
}

/* ---- program output file (MMAP2 channel) ---------------------------------------------------- */

JNIEXPORT jint JNIFN(createDS2OutputDataFile)(JNIEnv *env, jobject self, jlong cfg, jstring dir) {
  task_t *t = task_of(cfg);
  const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
  snprintf(t->ds2_path, sizeof t->ds2_path, "%s/hdepds2XXXXXX", d);
  (*env)->ReleaseStringUTFChars(env, dir, d);
  t->ds2_fd = mkstemp(t->ds2_path);
  if (t->ds2_fd >= 0) unlink(t->ds2_path);
  return t->ds2_fd;
}

JNIEXPORT jlongArray JNIFN(mmapDS2OutputDataFile)(JNIEnv *env, jobject self, jlong cfg) {
  task_t *t = task_of(cfg);
  struct stat st;
  jlong v[3] = {0, 0, t->ds2_fd};
  if (t->ds2_fd >= 0 && fstat(t->ds2_fd, &st) == 0 && st.st_size > 0) {
    void *a = mmap(NULL, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, t->ds2_fd, 0);
    if (a != MAP_FAILED) {
      v[0] = (jlong) (intptr_t) a;
      v[1] = st.st_size;
      /* The caller's buffer now owns the descriptor (its munmap closes it): not closed again. */
      t->ds2_fd = -1;
    }
  }
  jlongArray result = (*env)->NewLongArray(env, 3);
  (*env)->SetLongArrayRegion(env, result, 0, 3, v);
  return result;
}

/* ---- memory --------------------------------------------------------------------------------- */

JNIEXPORT jlongArray JNIFN(mmap)(JNIEnv *env, jobject self, jlong envh, jstring dir, jlong len) {
  char path[4096];
  jlong v[3] = {0, 0, -1};
  const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
  snprintf(path, sizeof path, "%s/hdepmapXXXXXX", d);
  (*env)->ReleaseStringUTFChars(env, dir, d);
  int fd = mkstemp(path);
  if (fd >= 0) {
    unlink(path);
    long cap = page_round(len);
    void *a = ftruncate(fd, cap) == 0 ? mmap(NULL, cap, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0) : MAP_FAILED;
    if (a != MAP_FAILED) {
      v[0] = (jlong) (intptr_t) a;
      v[1] = cap;
      v[2] = fd;
    } else {
      close(fd);
    }
  }
  jlongArray result = (*env)->NewLongArray(env, 3);
  (*env)->SetLongArrayRegion(env, result, 0, 3, v);
  return result;
}

JNIEXPORT jlongArray JNIFN(mremap)(JNIEnv *env, jobject self, jlong envh, jlong addr, jlong oldLen,
    jlong newLen, jint fd) {
  jlong v[3] = {0, 0, fd};
  long cap = page_round(newLen);
  if (fd >= 0 && ftruncate(fd, cap) == 0) {
    void *a = mremap((void *) (intptr_t) addr, oldLen, cap, MREMAP_MAYMOVE);
    if (a != MAP_FAILED) {
      v[0] = (jlong) (intptr_t) a;
      v[1] = cap;
    }
  }
  jlongArray result = (*env)->NewLongArray(env, 3);
  (*env)->SetLongArrayRegion(env, result, 0, 3, v);
  return result;
}

JNIEXPORT jint JNIFN(munmap)(JNIEnv *env, jobject self, jlong envh, jint fd, jlong addr, jlong len) {
  int rc = munmap((void *) (intptr_t) addr, len);
  if (fd >= 0) close(fd);
  return rc;
}

JNIEXPORT void JNIFN(closeMappedFileDescriptor)(JNIEnv *env, jobject self, jlong envh, jint fd) {
  if (fd >= 0) close(fd);
}

JNIEXPORT jlong JNIFN(tkmAlloc)(JNIEnv *env, jobject self, jlong envh, jlong size) {
  return (jlong) (intptr_t) malloc(size);
}

JNIEXPORT jlong JNIFN(tkmRealloc)(JNIEnv *env, jobject self, jlong envh, jlong addr, jlong size) {
  return (jlong) (intptr_t) realloc((void *) (intptr_t) addr, size);
}

JNIEXPORT void JNIFN(tkmRelease)(JNIEnv *env, jobject self, jlong envh, jlong addr) {
  free((void *) (intptr_t) addr);
}

/* ---- other ---------------------------------------------------------------------------------- */

/* The engine's password encoding is not known here: nothing is decoded, no password returned. */
JNIEXPORT jstring JNIFN(decodePassword)(JNIEnv *env, jobject self, jlong envh, jstring encoded) {
  return NULL;
}

JNIEXPORT jboolean JNIFN(setEnv)(JNIEnv *env, jobject self, jstring name, jstring value) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  const char *v = (*env)->GetStringUTFChars(env, value, NULL);
  int rc = setenv(n, v, 1);
  (*env)->ReleaseStringUTFChars(env, name, n);
  (*env)->ReleaseStringUTFChars(env, value, v);
  return rc == 0 ? JNI_TRUE : JNI_FALSE;
}
