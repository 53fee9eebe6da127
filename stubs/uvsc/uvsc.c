/*
 * Stand-in for the UVSC library of the UV4 toolchain IDE (the native side of
 * com.garroria.uv4.uvsc.wrapper.UVSCWrapperDLLJNI, loaded as libUVSCWrapper.so) and for the target
 * board that UV4 would debug behind it.
 *
 * The link to the UV4 executable stand-in (stubs/uv4/UV4) is a plain line protocol on
 * 127.0.0.1:<port>: on connect UV4 sends "APP <application>" and "TARGET <name>"; this library may
 * send "EXIT", "SHOW" and "HIDE"; the connection closing is reported as "terminated".
 *
 * The simulated target is a small Cortex-M: registers R0-R12, SP, LR, PC, xPSR (flags N Z C V as
 * children), 64 KiB RAM at 0x20000000 holding a fixed symbol table (counter, point, table,
 * p_counter and the locals n, arg, i), and code addresses that map to source lines:
 * address of (file #f, line L) = 0x08000000 + f * 0x100000 + L * 4. Every step or run executes
 * "counter++" (and "i++" inside work()). Only the natives that the Java callers reach exist here.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define J(ret, name)	JNIEXPORT ret JNICALL Java_com_garroria_uv4_uvsc_wrapper_UVSCWrapperDLLJNI_##name
#define WARGS			JNIEnv *env, jclass jc, jlong cp, jobject jself
#define W_				W *w = (W *)(intptr_t)cp
#define LOCK()			pthread_mutex_lock(&g_mx)
#define UNLOCK()		pthread_mutex_unlock(&g_mx)

#define CODE_BASE	0x08000000u
#define RAM_BASE	0x20000000u
#define RAM_SIZE	0x10000u
#define BAD_FOOD	0xFEEBADF00DULL
#define A_COUNTER	0x20000000u
#define A_ARG		0x2000FFF0u
#define A_I			0x2000FFECu
#define MAXFILES	128
#define MAXBPS		64
#define MAXVARS		1024
#define NREGS		21

enum { K_EVENT, K_OUTPUT, K_SERIAL };						/* queued up-calls */
enum { T_INT, T_STRUCT, T_ARRAY, T_PTR };					/* types of the symbol table */
enum { OP_RUN, OP_STEP, OP_STEPI, OP_OVER, OP_OUT, OP_RUNTO, OP_STOP, OP_RESET };

/** Native side of a UVSCCallback director: the Java object, held by a weak global ref. */
typedef struct CB { jobject self; int weak; } CB;
typedef struct Job { struct Job *next; int kind, ch; char *s; } Job;
/** Breakpoint: type 1 exec, 2 read, 3 write, 4 read/write; count = hits needed to stop. */
typedef struct Bp { long long id; int type, count, hits, enabled; uint32_t addr, size; } Bp;
/** Variable: evaluated from its expression at every query, so the id stays valid all session. */
typedef struct Var { char expr[256], name[128]; int storage, watch, child[4]; } Var;
/** Result of an expression: an lvalue (addr) or a plain value (v). */
typedef struct Val { int type, lval; uint32_t addr; int64_t v; } Val;

/** One UVSCWrapper object: connection, event queue and the simulated target. */
typedef struct W {
	struct W		*next;
	CB				*cb;
	int				upcalls, quit;
	pthread_cond_t	upc, qc;
	Job				*qh, *qt;
	pthread_t		worker, reader;
	int				port, fd, connected, connecting, quiet, reader_on, debugging, running, depth;
	const char		*endev;
	char			app[4096], target[256], err[512];
	uint32_t		pc, ret, reg[17];
	uint8_t			ram[RAM_SIZE];
	Var				*vars;
	int				nvars;
	Bp				bps[MAXBPS], bpenum[MAXBPS];
	int				nbps, nbpenum;
	long long		nextbp;
} W;

static const struct { const char *name; int type; uint32_t addr; int storage; } syms[] = {
	{ "counter",	T_INT,		0x20000000, 0x800 },	/* globals: ids 1..4 */
	{ "point",		T_STRUCT,	0x20000004, 0x800 },
	{ "table",		T_ARRAY,	0x2000000C, 0x800 },
	{ "p_counter",	T_PTR,		0x2000001C, 0x800 },
	{ "n",			T_INT,		0x2000FFFC, 0x100 },	/* local of main: id 5 */
	{ "arg",		T_INT,		A_ARG,		0x200 },	/* argument and local of work: ids 6, 7 */
	{ "i",			T_INT,		A_I,		0x100 },
};
#define NSYMS		7
#define NGLOBALS	4

static const char *tname[]	= { "int", "struct point_t", "int[4]", "int *" };
static const int tsize[]	= { 4, 8, 16, 4 };
static const int tflags[]	= { 0, 0x8, 0x40, 0x2 };
static const char *rname[NREGS] = { "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9",
	"R10", "R11", "R12", "SP", "LR", "PC", "xPSR", "N", "Z", "C", "V" };
static const char *ops[][2] = { { "LDR", "r0,[r1,#0]" }, { "ADDS", "r0,r0,#1" },
	{ "STR", "r0,[r1,#0]" }, { "MOVS", "r2,#4" }, { "CMP", "r0,r2" }, { "BL", "work" } };

/** Menus: kind 0 item, 1 group (opens a submenu), 2 group end. Type 0 has id == index. */
typedef struct Menu { int id, kind; const char *label; } Menu;
static const Menu menu0[] = { { 0, 0, "Trace Data" }, { 1, 0, "Instruction Trace" },
	{ 2, 0, "Logic Analyzer" }, { 3, 0, "Performance Analyzer" }, { 4, 0, "Code Coverage" },
	{ 5, 0, "UART #1" }, { 6, 0, "UART #2" }, { 7, 0, "UART #3" }, { 8, 0, "Debug (printf) Viewer" },
	{ 9, 0, "Symbols" } };
static const Menu menu1[] = { { 100, 1, "GPIO" }, { 101, 0, "GPIOA" }, { 102, 0, "GPIOB" },
	{ 0, 2, "" }, { 110, 0, "SysTick" } };
static const Menu menu2[] = { { 200, 1, "Core Peripherals" },
	{ 201, 0, "Nested Vectored Interrupt Controller" }, { 202, 0, "System Tick Timer" }, { 0, 2, "" },
	{ 210, 0, "UART" } };
static const Menu menu6[] = { { 600, 1, "Toolbox" }, { 601, 0, "Update Windows" },
	{ 602, 0, "Show Counter" }, { 0, 2, "" } };

static JavaVM			*g_vm;
static jclass			g_cls, g_big;
static jmethodID		g_mid[8], g_bignew, g_biglong;
static pthread_mutex_t	g_mx = PTHREAD_MUTEX_INITIALIZER;
static W				*g_list;
static char				*g_files[MAXFILES];		/* source files learned by FileLineToAddress */
static int				g_nfiles, g_init;
static __thread int		tl_upcalls;				/* up-calls running on this thread */

/* ---------------------------------------------------------------------------------------------- */
/* JNI helpers                                                                                     */

static jstring jstr(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

static char *cstr(JNIEnv *env, jstring s, char *buf, size_t n)
{
	buf[0] = 0;
	if (s) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

static uint64_t big2u(JNIEnv *env, jobject b)
{
	uint64_t v = b ? (uint64_t)(*env)->CallLongMethod(env, b, g_biglong) : 0;
	return (*env)->ExceptionCheck(env) ? 0 : v;
}

static jobject u2big(JNIEnv *env, uint64_t v)
{
	char s[24];
	snprintf(s, sizeof s, "%llx", (unsigned long long)v);
	jstring t = jstr(env, s);
	jobject b = (*env)->NewObject(env, g_big, g_bignew, t, 16);
	(*env)->DeleteLocalRef(env, t);
	return b;
}

static void seterr(W *w, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(w->err, sizeof w->err, fmt, ap);
	va_end(ap);
}

/* ---------------------------------------------------------------------------------------------- */
/* Up-calls: queued under the lock, delivered by the worker thread without it                     */

/** Queues an up-call; called with the lock held so events keep the order of the state changes. */
static void post(W *w, int kind, int ch, const char *fmt, ...)
{
	char s[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(s, sizeof s, fmt, ap);
	va_end(ap);
	Job *j = calloc(1, sizeof *j);
	j->kind = kind;
	j->ch = ch;
	j->s = strdup(s);
	if (w->qt)
		w->qt->next = j;
	else
		w->qh = j;
	w->qt = j;
	pthread_cond_signal(&w->qc);
}

/** Calls the SwigDirector_UVSCCallback_* method for the current callback; takes the lock itself. */
static void deliver(JNIEnv *env, W *w, int kind, int ch, const char *s)
{
	LOCK();
	jobject self = w->cb ? (*env)->NewLocalRef(env, w->cb->self) : NULL;
	if (self)
		w->upcalls++;
	UNLOCK();
	if (!self)
		return;
	tl_upcalls++;
	jstring js = jstr(env, s);
	if (kind == K_EVENT)
		(*env)->CallStaticVoidMethod(env, g_cls, g_mid[3], self, js);
	else if (kind == K_OUTPUT)
		(*env)->CallStaticVoidMethod(env, g_cls, g_mid[5], self, js);
	else
		(*env)->CallStaticVoidMethod(env, g_cls, g_mid[6], self, (jint)ch, js);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, js);
	(*env)->DeleteLocalRef(env, self);
	tl_upcalls--;
	LOCK();
	w->upcalls--;
	pthread_cond_broadcast(&w->upc);
	UNLOCK();
}

static void *worker(void *arg)
{
	W *w = arg;
	JNIEnv *env;
	(*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
	LOCK();
	for (;;) {
		while (!w->qh && !w->quit)
			pthread_cond_wait(&w->qc, &g_mx);
		if (w->quit)
			break;
		Job *j = w->qh;
		w->qh = j->next;
		if (!w->qh)
			w->qt = NULL;
		UNLOCK();
		deliver(env, w, j->kind, j->ch, j->s);
		free(j->s);
		free(j);
		LOCK();
	}
	UNLOCK();
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/** Detaches the callback and waits for up-calls on other threads; called with the lock held. */
static void unhook(W *w)
{
	w->cb = NULL;
	while (w->upcalls > tl_upcalls)
		pthread_cond_wait(&w->upc, &g_mx);
}

/* ---------------------------------------------------------------------------------------------- */
/* Connection to the UV4 stand-in                                                                  */

/** Waits for the connection to close; reports "terminated" (or "disconnected") unless quiet. */
static void *reader(void *arg)
{
	W *w = arg;
	int fd = w->fd;
	char b[256];
	while (recv(fd, b, sizeof b, 0) > 0)
		;
	LOCK();
	close(fd);
	w->fd = -1;
	w->connected = w->debugging = w->running = 0;
	if (!w->quiet)
		post(w, K_EVENT, 0, "%s", w->endev);
	UNLOCK();
	return NULL;
}

static int readline(int fd, char *buf, size_t n)
{
	size_t k = 0;
	char c;
	while (recv(fd, &c, 1, 0) == 1) {
		if (c == '\n') {
			if (k && buf[k - 1] == '\r')
				k--;
			buf[k] = 0;
			return 1;
		}
		if (k + 1 < n)
			buf[k++] = c;
	}
	return 0;
}

/** Copies the value of a handshake line "<key> <value>"; 0 when the key does not match. */
static int keyline(int fd, const char *key, char *out, size_t n)
{
	char line[4200];
	size_t k = strlen(key);
	if (!readline(fd, line, sizeof line) || strncmp(line, key, k) || (line[k] && line[k] != ' '))
		return 0;
	snprintf(out, n, "%s", line[k] ? line + k + 1 : "");
	return 1;
}

/* ---------------------------------------------------------------------------------------------- */
/* Simulated target                                                                                */

static int ram_ok(uint32_t a, uint32_t n)
{
	return a >= RAM_BASE && (uint64_t)(a - RAM_BASE) + n <= RAM_SIZE;
}

static uint32_t rd32(W *w, uint32_t a)
{
	uint8_t *p = w->ram + (a - RAM_BASE);
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static void wr32(W *w, uint32_t a, uint32_t v)
{
	uint8_t *p = w->ram + (a - RAM_BASE);
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

static uint32_t entry(void)
{
	return CODE_BASE + 4;
}

/** Maps a code address to (file index, line); 0 when it has no source. */
static int src_of(uint32_t a, int *fi, int *line)
{
	if (a < CODE_BASE)
		return 0;
	uint32_t o = a - CODE_BASE;
	*fi = o >> 20;
	*line = (o & 0xFFFFF) >> 2;
	return *fi < g_nfiles && *line >= 1;
}

/** "ADDR|func|file|line" for a code address, "" without source. */
static void fileline(W *w, uint32_t a, char *out, size_t n)
{
	int fi, l;
	out[0] = 0;
	if (src_of(a, &fi, &l))
		snprintf(out, n, "%08X|%s|%s|%d", a, w->depth == 2 && a != w->ret ? "work" : "main",
			g_files[fi], l);
}

static void regs_sync(W *w)
{
	uint32_t c = rd32(w, A_COUNTER);
	w->reg[0] = c;
	w->reg[1] = A_COUNTER;
	w->reg[2] = rd32(w, A_I);
	w->reg[3] = rd32(w, A_ARG);
	w->reg[13] = w->depth == 2 ? 0x2000FFE8 : 0x2000FFF8;
	w->reg[14] = w->depth == 2 ? (w->ret + 4) | 1 : 0xFFFFFFFF;
	w->reg[16] = 0x01000000 | (c ? 0 : 0x40000000);
}

/** Power-on state: RAM initialised by the startup code, PC at the entry, in main(). */
static void target_reset(W *w)
{
	static const uint32_t init[] = { 0, 1, 2, 10, 20, 30, 40, A_COUNTER };
	memset(w->ram, 0, RAM_SIZE);
	for (int i = 0; i < 8; i++)
		wr32(w, RAM_BASE + 4 * i, init[i]);
	wr32(w, A_ARG, 5);
	memset(w->reg, 0, sizeof w->reg);
	w->pc = entry();
	w->depth = 1;
	w->ret = 0;
	w->running = 0;
	for (int i = 0; i < w->nbps; i++)
		w->bps[i].hits = 0;
	regs_sync(w);
}

/** Counts an access (acc 2 read, 3 write) against the watchpoints; 1 when one stops the target. */
static int watch(W *w, uint32_t a, int acc, const char **mode, long long *id)
{
	for (int i = 0; i < w->nbps; i++) {
		Bp *b = &w->bps[i];
		if (b->type < 2 || !b->enabled || (b->type != acc && b->type != 4)
			|| a + 4 <= b->addr || b->addr + b->size <= a)
			continue;
		if (++b->hits >= b->count) {
			b->hits = 0;
			if (!*id) {
				*id = b->id;
				*mode = acc == 2 ? "READ" : "WRITE";
			}
			return 1;
		}
	}
	return 0;
}

/** x++ done by the program: a read and a write of the int at a. */
static int bump(W *w, uint32_t a, const char **mode, long long *id)
{
	int hit = watch(w, a, 2, mode, id);
	wr32(w, a, rd32(w, a) + 1);
	return watch(w, a, 3, mode, id) || hit;
}

/** What the program does on every step or run: counter++, and i++ inside work(). */
static int tick(W *w, const char **mode, long long *id)
{
	int hit = bump(w, A_COUNTER, mode, id);
	if (w->depth == 2)
		hit = bump(w, A_I, mode, id) || hit;
	return hit;
}

static int bpcmp(const void *a, const void *b)
{
	uint32_t x = (*(Bp **)a)->addr, y = (*(Bp **)b)->addr;
	return x < y ? -1 : x > y;
}

/** The enabled exec breakpoint where a run stops: the next address after PC (wrapping), hits
 * counted against each breakpoint's count. */
static Bp *next_exec(W *w)
{
	Bp *c[MAXBPS];
	int n = 0, maxc = 1, s = 0;
	for (int i = 0; i < w->nbps; i++)
		if (w->bps[i].type == 1 && w->bps[i].enabled) {
			c[n] = &w->bps[i];
			if (c[n]->count > maxc)
				maxc = c[n]->count;
			n++;
		}
	if (!n)
		return NULL;
	qsort(c, n, sizeof c[0], bpcmp);
	while (s < n && c[s]->addr <= w->pc)
		s++;
	for (int k = 0; k <= n * maxc; k++) {
		Bp *b = c[(s + k) % n];
		if (++b->hits >= b->count) {
			b->hits = 0;
			return b;
		}
	}
	return NULL;
}

static void stopped(W *w, const char *mode, long long id)
{
	w->running = 0;
	regs_sync(w);
	post(w, K_EVENT, 0, "suspended %s %08X 0 0 %llx", mode, w->pc, id);
}

/** Run control: returns at once; the events follow from the worker thread. */
static jint runctl(W *w, int op, int count, uint32_t addr)
{
	const char *mode = "STEP";
	long long id = 0;
	Bp *b;
	LOCK();
	if (!w->debugging) {
		seterr(w, "Not in debug mode");
		UNLOCK();
		return 1;
	}
	if (op == OP_STOP) {
		if (w->running) {
			w->pc += 4;
			stopped(w, "STOP", 0);
		}
	} else if (op == OP_RESET) {
		target_reset(w);
		post(w, K_EVENT, 0, "reset");
	} else if (w->running) {
		/* already running: nothing to do */
	} else if (op == OP_RUN || op == OP_RUNTO) {
		post(w, K_EVENT, 0, "resumed run");
		int hit = tick(w, &mode, &id);
		post(w, K_SERIAL, 0, "counter=%u\n", rd32(w, A_COUNTER));
		post(w, K_SERIAL, 3, "printf: loop %u\n", rd32(w, A_COUNTER));
		if (hit)
			w->pc += 4;
		else if (op == OP_RUNTO) {
			w->pc = addr;
			mode = "EXEC";
		} else if ((b = next_exec(w))) {
			w->pc = b->addr;
			mode = "EXEC";
			id = b->id;
		} else
			w->running = 1;
		if (!w->running)
			stopped(w, mode, id);
	} else {
		post(w, K_EVENT, 0, op == OP_OVER ? "resumed step over" : op == OP_OUT ? "resumed step out"
			: "resumed step into");
		for (int k = 0; k < (count < 1 ? 1 : count) && !id; k++) {
			tick(w, &mode, &id);
			if (op == OP_OUT && w->depth == 2) {
				w->pc = w->ret + 4;
				w->depth = 1;
			} else if (op == OP_STEP && w->depth == 1) {
				w->ret = w->pc;			/* every line of main() calls work() */
				w->depth = 2;
				w->pc += 4;
			} else
				w->pc += 4;
		}
		stopped(w, mode, id);
	}
	UNLOCK();
	return 0;
}

/* ---------------------------------------------------------------------------------------------- */
/* Expressions: names of the symbol table, numbers, a.b, a[i], *p, &x, (casts), + - * /            */

typedef struct P { W *w; const char *p; int err; } P;

static Val rv(int64_t x)
{
	Val v = { T_INT, 0, 0, x };
	return v;
}

static Val lv(int type, uint32_t addr)
{
	Val v = { type, 1, addr, 0 };
	return v;
}

/** The number a value stands for (arrays decay to their address); 0 when it has none. */
static int value(W *w, Val v, int64_t *x)
{
	if (v.type == T_STRUCT)
		return 0;
	if (v.type == T_ARRAY)
		*x = v.addr;
	else if (!v.lval)
		*x = v.v;
	else if (!ram_ok(v.addr, 4))
		return 0;
	else
		*x = v.type == T_INT ? (int64_t)(int32_t)rd32(w, v.addr) : rd32(w, v.addr);
	return 1;
}

static int64_t num(P *p, Val v)
{
	int64_t x = 0;
	if (!value(p->w, v, &x))
		p->err = 1;
	return x;
}

static void skip(P *p)
{
	while (isspace((unsigned char)*p->p))
		p->p++;
}

static int ident(P *p, char *out, size_t n)
{
	size_t k = 0;
	skip(p);
	if (!isalpha((unsigned char)*p->p) && *p->p != '_')
		return 0;
	while (isalnum((unsigned char)*p->p) || *p->p == '_') {
		if (k + 1 < n)
			out[k++] = *p->p;
		p->p++;
	}
	out[k] = 0;
	return 1;
}

static int iscast(const char *s)
{
	static const char *kw[] = { "void", "int", "unsigned", "signed", "char", "short", "long",
		"const", "struct", "uint32_t", "int32_t", "uint8_t", "uint16_t", NULL };
	while (isspace((unsigned char)*++s))
		;
	for (int i = 0; kw[i]; i++) {
		size_t k = strlen(kw[i]);
		if (!strncmp(s, kw[i], k) && !isalnum((unsigned char)s[k]) && s[k] != '_')
			return 1;
	}
	return 0;
}

static Val expr(P *p);

static Val primary(P *p)
{
	char name[64];
	skip(p);
	if (*p->p == '(') {
		p->p++;
		Val v = expr(p);
		skip(p);
		if (*p->p == ')')
			p->p++;
		else
			p->err = 1;
		return v;
	}
	if (isdigit((unsigned char)*p->p)) {
		char *e;
		uint64_t x = strtoull(p->p, &e, 0);
		p->p = e;
		while (*p->p == 'u' || *p->p == 'U' || *p->p == 'l' || *p->p == 'L')
			p->p++;
		return rv((int64_t)x);
	}
	if (ident(p, name, sizeof name))
		for (int i = 0; i < NSYMS; i++)
			if (!strcmp(name, syms[i].name))
				return lv(syms[i].type, syms[i].addr);
	p->err = 1;
	return rv(0);
}

static Val postfix(P *p)
{
	char name[64];
	Val v = primary(p);
	for (skip(p); !p->err; skip(p)) {
		if (*p->p == '.') {
			p->p++;
			if (v.type != T_STRUCT || !ident(p, name, sizeof name) || (strcmp(name, "x") && strcmp(name, "y")))
				p->err = 1;
			else
				v = lv(T_INT, v.addr + (name[0] == 'y' ? 4 : 0));
		} else if (*p->p == '[') {
			p->p++;
			int64_t k = num(p, expr(p));
			skip(p);
			if (*p->p != ']' || (v.type != T_ARRAY && v.type != T_PTR))
				p->err = 1;
			else {
				p->p++;
				v = lv(T_INT, (uint32_t)(num(p, v) + 4 * k));
			}
		} else
			break;
	}
	return v;
}

static Val unary(P *p)
{
	skip(p);
	char c = *p->p;
	if (c == '-' || c == '*' || c == '&') {
		p->p++;
		Val u = unary(p);
		if (c == '-')
			return rv(-num(p, u));
		if (c == '*')
			return lv(T_INT, (uint32_t)num(p, u));
		if (!u.lval)
			p->err = 1;
		Val a = { T_PTR, 0, 0, u.addr };
		return a;
	}
	if (c == '(' && iscast(p->p)) {
		const char *e = strchr(p->p, ')');
		if (!e) {
			p->err = 1;
			return rv(0);
		}
		int ptr = memchr(p->p, '*', e - p->p) != NULL;
		p->p = e + 1;
		Val u = unary(p);
		Val r = { ptr ? T_PTR : T_INT, 0, 0, num(p, u) };
		return r;
	}
	return postfix(p);
}

static Val term(P *p)
{
	Val v = unary(p);
	for (skip(p); !p->err && (*p->p == '*' || *p->p == '/'); skip(p)) {
		char c = *p->p++;
		int64_t a = num(p, v), b = num(p, unary(p));
		if (c == '/' && !b)
			p->err = 1;
		else
			v = rv(c == '*' ? a * b : a / b);
	}
	return v;
}

static Val expr(P *p)
{
	Val v = term(p);
	for (skip(p); !p->err && (*p->p == '+' || *p->p == '-'); skip(p)) {
		char c = *p->p++;
		int64_t a = num(p, v), b = num(p, term(p));
		v = rv(c == '+' ? a + b : a - b);
	}
	return v;
}

static int eval(W *w, const char *s, Val *out)
{
	P p = { w, s, 0 };
	Val v = expr(&p);
	skip(&p);
	if (p.err || *p.p)
		return 0;
	*out = v;
	return 1;
}

/** Display text of a value. */
static void show(W *w, Val v, char *out, size_t n)
{
	int64_t x;
	uint32_t a = v.addr;
	if ((v.type == T_STRUCT || v.type == T_ARRAY) && !ram_ok(a, tsize[v.type]))
		snprintf(out, n, "<cannot read memory>");
	else if (v.type == T_STRUCT)
		snprintf(out, n, "{x=%d, y=%d}", (int32_t)rd32(w, a), (int32_t)rd32(w, a + 4));
	else if (v.type == T_ARRAY)
		snprintf(out, n, "{%d, %d, %d, %d}", (int32_t)rd32(w, a), (int32_t)rd32(w, a + 4),
			(int32_t)rd32(w, a + 8), (int32_t)rd32(w, a + 12));
	else if (!value(w, v, &x))
		snprintf(out, n, "<cannot read memory>");
	else if (v.type == T_PTR)
		snprintf(out, n, "0x%08X", (uint32_t)x);
	else
		snprintf(out, n, "%lld", (long long)x);
}

/* ---------------------------------------------------------------------------------------------- */
/* Variables: ids are indexes + 1 into w->vars; children are made on first use                    */

static Var *var(W *w, int id)
{
	return id > 0 && id <= w->nvars ? &w->vars[id - 1] : NULL;
}

static int var_add(W *w, const char *expr, const char *name, int storage)
{
	if (w->nvars >= MAXVARS)
		return 0;
	Var *v = &w->vars[w->nvars++];
	memset(v, 0, sizeof *v);
	snprintf(v->expr, sizeof v->expr, "%s", expr);
	snprintf(v->name, sizeof v->name, "%s", name);
	v->storage = storage;
	return w->nvars;
}

static int var_eval(W *w, int id, Val *out)
{
	Var *v = var(w, id);
	return v && eval(w, v->expr, out);
}

static int editable(Val v)
{
	return v.lval && (v.type == T_INT || v.type == T_PTR);
}

/** Root variables of a scope: frame 0 task 0 the globals, frame k of task 0 its locals. */
static int scope(W *w, int f, int t, int *ids)
{
	if (t != 0 || f < 0 || f > w->depth)
		return 0;
	if (f == 0) {
		for (int i = 0; i < NGLOBALS; i++)
			ids[i] = i + 1;
		return NGLOBALS;
	}
	if (w->depth == 2 && f == 2) {
		ids[0] = 6;
		ids[1] = 7;
		return 2;
	}
	ids[0] = 5;
	return 1;
}

static int nkids(W *w, int id, int f, int t)
{
	int ids[NGLOBALS];
	Val v;
	if (id == 0)
		return scope(w, f, t, ids);
	if (!var_eval(w, id, &v))
		return 0;
	return v.type == T_STRUCT ? 2 : v.type == T_ARRAY ? 4 : v.type == T_PTR ? 1 : 0;
}

static int kid(W *w, int pid, int f, int t, int i)
{
	int ids[NGLOBALS];
	char pe[300], e[480], n[160];
	Val v;
	if (pid == 0)
		return i >= 0 && i < scope(w, f, t, ids) ? ids[i] : 0;
	if (i < 0 || i >= nkids(w, pid, f, t))
		return 0;
	Var *p = var(w, pid);
	if (!p->child[i]) {
		var_eval(w, pid, &v);
		snprintf(pe, sizeof pe, strpbrk(p->expr, " +-*/&()") ? "(%s)" : "%s", p->expr);
		if (v.type == T_STRUCT) {
			snprintf(n, sizeof n, "%s", i ? "y" : "x");
			snprintf(e, sizeof e, "%s.%s", pe, n);
		} else if (v.type == T_ARRAY) {
			snprintf(n, sizeof n, "[%d]", i);
			snprintf(e, sizeof e, "%s%s", pe, n);
		} else {
			snprintf(n, sizeof n, "*%s", p->name);
			snprintf(e, sizeof e, "*%s", pe);
		}
		p->child[i] = var_add(w, e, n, p->storage);
	}
	return p->child[i];
}

/* ---------------------------------------------------------------------------------------------- */
/* Module, director and object lifetime                                                            */

J(void, swig_1module_1init)(JNIEnv *env, jclass cls)
{
	static const char *name[8] = { "SwigDirector_UVSCLogCallback_Log",
		"SwigDirector_UVSCLogCallback_LogLine", "SwigDirector_UVSCCallback_MsgBox",
		"SwigDirector_UVSCCallback_Event", "SwigDirector_UVSCCallback_Log",
		"SwigDirector_UVSCCallback_Output", "SwigDirector_UVSCCallback_OutputSerial",
		"SwigDirector_UVSCCallback_ClearSerialOutput" };
#define CBC "(Lcom/garroria/uv4/uvsc/wrapper/UVSCCallback;"
	static const char *sig[8] = { "(Lcom/garroria/uv4/uvsc/wrapper/UVSCLogCallback;Ljava/lang/String;)V",
		"(Lcom/garroria/uv4/uvsc/wrapper/UVSCLogCallback;Ljava/lang/String;)V",
		CBC "Ljava/lang/String;Ljava/lang/String;J)V", CBC "Ljava/lang/String;)V",
		CBC "Ljava/lang/String;)V", CBC "Ljava/lang/String;)V", CBC "ILjava/lang/String;)V", CBC "I)V" };
	(*env)->GetJavaVM(env, &g_vm);
	g_cls = (*env)->NewGlobalRef(env, cls);
	for (int i = 0; i < 8; i++)
		if (!(g_mid[i] = (*env)->GetStaticMethodID(env, cls, name[i], sig[i])))
			return;
	jclass b = (*env)->FindClass(env, "java/math/BigInteger");
	g_big = (*env)->NewGlobalRef(env, b);
	g_bignew = (*env)->GetMethodID(env, b, "<init>", "(Ljava/lang/String;I)V");
	g_biglong = (*env)->GetMethodID(env, b, "longValue", "()J");
}

J(jlong, new_1UVSCCallback)(JNIEnv *env, jclass jc)
{
	return (jlong)(intptr_t)calloc(1, sizeof(CB));
}

J(void, UVSCCallback_1director_1connect)(JNIEnv *env, jclass jc, jobject obj, jlong cptr,
	jboolean memOwn, jboolean weak)
{
	CB *c = (CB *)(intptr_t)cptr;
	c->weak = weak;
	c->self = weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
}

J(void, delete_1UVSCCallback)(JNIEnv *env, jclass jc, jlong cptr)
{
	CB *c = (CB *)(intptr_t)cptr;
	LOCK();
	for (W *w = g_list; w; w = w->next)
		if (w->cb == c)
			unhook(w);
	UNLOCK();
	if (c->self && c->weak)
		(*env)->DeleteWeakGlobalRef(env, c->self);
	else if (c->self)
		(*env)->DeleteGlobalRef(env, c->self);
	free(c);
}

J(jlong, new_1UVSCWrapper)(JNIEnv *env, jclass jc)
{
	W *w = calloc(1, sizeof *w);
	w->port = 5101;
	w->fd = -1;
	w->endev = "terminated";
	w->vars = calloc(MAXVARS, sizeof(Var));
	pthread_cond_init(&w->upc, NULL);
	pthread_cond_init(&w->qc, NULL);
	LOCK();
	for (int i = 0; i < NSYMS; i++)
		var_add(w, syms[i].name, syms[i].name, syms[i].storage);
	target_reset(w);
	w->next = g_list;
	g_list = w;
	UNLOCK();
	pthread_create(&w->worker, NULL, worker, w);
	return (jlong)(intptr_t)w;
}

J(void, delete_1UVSCWrapper)(JNIEnv *env, jclass jc, jlong cp)
{
	W_;
	Job *j;
	LOCK();
	while (w->connecting) {
		UNLOCK();
		usleep(10000);
		LOCK();
	}
	for (W **pp = &g_list; *pp; pp = &(*pp)->next)
		if (*pp == w) {
			*pp = w->next;
			break;
		}
	w->quit = w->quiet = 1;
	w->cb = NULL;
	if (w->fd >= 0)
		shutdown(w->fd, SHUT_RDWR);
	pthread_cond_signal(&w->qc);
	UNLOCK();
	pthread_join(w->worker, NULL);
	if (w->reader_on)
		pthread_join(w->reader, NULL);
	while ((j = w->qh)) {
		w->qh = j->next;
		free(j->s);
		free(j);
	}
	pthread_cond_destroy(&w->upc);
	pthread_cond_destroy(&w->qc);
	free(w->vars);
	free(w);
}

/* ---------------------------------------------------------------------------------------------- */
/* Session                                                                                         */

J(jint, UVSCWrapper_1Init)(JNIEnv *env, jclass jc)
{
	g_init = 1;
	return 0;
}

J(jint, UVSCWrapper_1UnInit)(JNIEnv *env, jclass jc)
{
	g_init = 0;
	return 0;
}

J(void, UVSCWrapper_1AboutToTerminate)(JNIEnv *env, jclass jc)
{
}

J(void, UVSCWrapper_1SetPortNumber)(WARGS, jint port)
{
	W_;
	LOCK();
	w->port = port;
	UNLOCK();
}

J(void, UVSCWrapper_1SetCallback)(WARGS, jlong cbp, jobject cbobj)
{
	W_;
	LOCK();
	w->cb = (CB *)(intptr_t)cbp;
	UNLOCK();
}

J(void, UVSCWrapper_1DelCallback)(WARGS)
{
	W_;
	LOCK();
	unhook(w);
	UNLOCK();
}

/** A copy, taken under the lock, of one of the wrapper's text fields. */
static jstring locked_str(JNIEnv *env, const char *field)
{
	char s[sizeof ((W *)0)->app];
	LOCK();
	snprintf(s, sizeof s, "%s", field);
	UNLOCK();
	return jstr(env, s);
}

J(jstring, UVSCWrapper_1GetLastUV4Error)(WARGS)
{
	W_;
	return locked_str(env, w->err);
}

J(jstring, UVSCWrapper_1GetApplication)(WARGS)
{
	W_;
	return locked_str(env, w->app);
}

J(jstring, UVSCWrapper_1GetTargetName)(WARGS)
{
	W_;
	return locked_str(env, w->target);
}

static jint connect_uv4(W *w)
{
	char app[sizeof w->app], target[sizeof w->target];
	struct sockaddr_in a = { 0 };
	struct timeval tv = { 5, 0 };
	LOCK();
	int port = w->port, done = w->connected;
	UNLOCK();
	if (done)
		return 0;
	int fd, e;
	a.sin_family = AF_INET;
	a.sin_port = htons(port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	/* the launcher connects right after starting UV4, which may not listen yet: retry for 3 s */
	for (int tries = 0; connect(fd = socket(AF_INET, SOCK_STREAM, 0), (struct sockaddr *)&a, sizeof a); tries++) {
		e = errno;
		close(fd);
		if (e != ECONNREFUSED || tries == 60) {
			LOCK();
			seterr(w, "Cannot connect to UV4 at 127.0.0.1:%d: %s", port, strerror(e));
			UNLOCK();
			return 1;
		}
		usleep(50000);
	}
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	if (!keyline(fd, "APP", app, sizeof app) || !keyline(fd, "TARGET", target, sizeof target)) {
		LOCK();
		seterr(w, "Cannot connect to UV4 at 127.0.0.1:%d: no APP/TARGET greeting", port);
		UNLOCK();
		close(fd);
		return 1;
	}
	tv.tv_sec = 0;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	if (w->reader_on)
		pthread_join(w->reader, NULL);		/* the previous connection's reader has ended */
	LOCK();
	snprintf(w->app, sizeof w->app, "%s", app);
	snprintf(w->target, sizeof w->target, "%s", target);
	w->fd = fd;
	w->connected = 1;
	w->quiet = 0;
	w->endev = "terminated";
	w->reader_on = 1;
	pthread_create(&w->reader, NULL, reader, w);
	post(w, K_EVENT, 0, "connected");
	UNLOCK();
	return 0;
}

/** Connect retries for up to 3 s: deleting the wrapper meanwhile waits until it returns. */
J(jint, UVSCWrapper_1Connect)(WARGS)
{
	W_;
	LOCK();
	w->connecting++;
	UNLOCK();
	jint r = connect_uv4(w);
	LOCK();
	w->connecting--;
	UNLOCK();
	return r;
}

J(jint, UVSCWrapper_1Disconnect)(WARGS, jboolean terminate, jboolean notify)
{
	W_;
	LOCK();
	w->debugging = w->running = 0;
	if (w->fd >= 0) {
		w->quiet = !notify;
		w->endev = terminate ? "terminated" : "disconnected";
		int sent = terminate && send(w->fd, "EXIT\n", 5, MSG_NOSIGNAL) == 5;
		if (!sent || !notify)		/* else UV4 closes the connection when it exits */
			shutdown(w->fd, SHUT_RDWR);
	} else if (notify)
		post(w, K_EVENT, 0, terminate ? "terminated" : "disconnected");
	UNLOCK();
	return 0;
}

J(jint, UVSCWrapper_1StartDebug)(WARGS)
{
	W_;
	LOCK();
	if (!w->connected) {
		seterr(w, "Not connected to UV4");
		UNLOCK();
		return 1;
	}
	w->debugging = 1;
	target_reset(w);
	post(w, K_EVENT, 0, "started");
	stopped(w, "START", 0);
	UNLOCK();
	return 0;
}

static jint showhide(W *w, int show)
{
	LOCK();
	if (w->fd >= 0)
		send(w->fd, show ? "SHOW\n" : "HIDE\n", 5, MSG_NOSIGNAL);
	post(w, K_EVENT, 0, show ? "shown" : "hidden");
	UNLOCK();
	return 0;
}

J(jint, UVSCWrapper_1Show)(WARGS)
{
	W_;
	return showhide(w, 1);
}

J(jint, UVSCWrapper_1Hide)(WARGS)
{
	W_;
	return showhide(w, 0);
}

/** Blocks like a real download; progress goes to Output on the calling thread. */
J(jint, UVSCWrapper_1FlashDownload)(WARGS)
{
	W_;
	char app[sizeof w->app], s[sizeof w->app + 64];
	struct stat st;
	static const char *steps[] = { "Erase Done.\n", "Programming Done.\n", "Verify OK.\n" };
	LOCK();
	int ok = w->connected;
	snprintf(app, sizeof app, "%s", w->app);
	if (!ok)
		seterr(w, "Not connected to UV4");
	else if (!app[0] || stat(app, &st) || !S_ISREG(st.st_mode)) {
		seterr(w, "Cannot load application file '%s': no such file", app);
		ok = 0;
	}
	UNLOCK();
	if (!ok) {
		deliver(env, w, K_OUTPUT, 0, "Error: Flash Download failed - application file not found\n");
		return 1;
	}
	snprintf(s, sizeof s, "Load \"%s\"\n", app);
	deliver(env, w, K_OUTPUT, 0, s);
	for (int i = 0; i < 3; i++) {
		usleep(100000);
		deliver(env, w, K_OUTPUT, 0, steps[i]);
	}
	time_t t = time(NULL);
	strftime(s, sizeof s, "Flash Load finished at %H:%M:%S\n", localtime(&t));
	deliver(env, w, K_OUTPUT, 0, s);
	return 0;
}

J(jint, UVSCWrapper_1Command)(WARGS, jstring jcmd)
{
	W_;
	char cmd[1024], s[256];
	Val v;
	int r = 0;
	cstr(env, jcmd, cmd, sizeof cmd);
	LOCK();
	post(w, K_OUTPUT, 0, "> %s\n", cmd);
	if (eval(w, cmd, &v)) {
		show(w, v, s, sizeof s);
		post(w, K_OUTPUT, 0, "%s\n", s);
	} else {
		post(w, K_OUTPUT, 0, "*** error: unknown command or expression '%s'\n", cmd);
		seterr(w, "Unknown command or expression '%s'", cmd);
		r = 1;
	}
	UNLOCK();
	return r;
}

/* ---------------------------------------------------------------------------------------------- */
/* Run control, tasks, stack                                                                       */

J(jint, UVSCWrapper_1Run)(WARGS)
{
	W_;
	return runctl(w, OP_RUN, 1, 0);
}

J(jint, UVSCWrapper_1Stop)(WARGS)
{
	W_;
	return runctl(w, OP_STOP, 1, 0);
}

J(jint, UVSCWrapper_1Step)(WARGS, jboolean instr, jint count)
{
	W_;
	return runctl(w, instr ? OP_STEPI : OP_STEP, count, 0);
}

J(jint, UVSCWrapper_1StepOver)(WARGS, jint count)
{
	W_;
	return runctl(w, OP_OVER, count, 0);
}

J(jint, UVSCWrapper_1StepOut)(WARGS)
{
	W_;
	return runctl(w, OP_OUT, 1, 0);
}

J(jint, UVSCWrapper_1RunToAddress)(WARGS, jobject addr)
{
	W_;
	return runctl(w, OP_RUNTO, 1, (uint32_t)big2u(env, addr));
}

J(jint, UVSCWrapper_1Reset)(WARGS)
{
	W_;
	return runctl(w, OP_RESET, 1, 0);
}

J(jobject, UVSCWrapper_1GetPC)(WARGS)
{
	W_;
	LOCK();
	uint32_t pc = w->pc;
	UNLOCK();
	return u2big(env, pc);
}

J(jint, UVSCWrapper_1EnumTasks)(WARGS)
{
	return 1;
}

J(jint, UVSCWrapper_1GetTaskCount)(WARGS)
{
	return 1;
}

J(jint, UVSCWrapper_1GetTaskID)(WARGS, jint index)
{
	return 0;
}

J(jstring, UVSCWrapper_1GetTaskName)(WARGS, jint task)
{
	return jstr(env, task == 0 ? "Main Thread" : "");
}

J(jint, UVSCWrapper_1GetTaskState)(WARGS, jint task)
{
	return task == 0 ? 2 : -1;
}

J(jint, UVSCWrapper_1GetStackFrameCount)(WARGS, jint task)
{
	W_;
	LOCK();
	int n = task == 0 && w->debugging ? w->depth : 0;
	UNLOCK();
	return n;
}

/** Frame id 1 is main(), id 2 (when inside work()) the top frame at the PC. */
J(jstring, UVSCWrapper_1GetStackFrameString)(WARGS, jint task, jint id)
{
	W_;
	char s[4200] = "";
	int fi, l;
	LOCK();
	if (task == 0 && id >= 1 && id <= w->depth) {
		uint32_t a = w->depth == 2 && id == 1 ? w->ret : w->pc;
		const char *fn = w->depth == 2 && id == 2 ? "work" : "main";
		if (src_of(a, &fi, &l))
			snprintf(s, sizeof s, "%08X|%s|%s|%d", a, fn, g_files[fi], l);
		else
			snprintf(s, sizeof s, "%08X|%s||", a, fn);
	}
	UNLOCK();
	return jstr(env, s);
}

/* ---------------------------------------------------------------------------------------------- */
/* Symbols and expressions                                                                         */

J(jstring, UVSCWrapper_1AddressToFileLine)(WARGS, jobject addr)
{
	W_;
	char s[4200];
	uint64_t a = big2u(env, addr);
	LOCK();
	fileline(w, (uint32_t)a, s, sizeof s);
	UNLOCK();
	return jstr(env, a >> 32 ? "" : s);
}

J(jobject, UVSCWrapper_1FileLineToAddress)(WARGS, jstring jfile, jint line)
{
	char file[4096];
	struct stat st;
	uint64_t a = BAD_FOOD;
	int i;
	cstr(env, jfile, file, sizeof file);
	LOCK();
	for (i = 0; i < g_nfiles && strcmp(g_files[i], file); i++)
		;
	if (i == g_nfiles && i < MAXFILES && !stat(file, &st) && S_ISREG(st.st_mode))
		g_files[g_nfiles++] = strdup(file);
	if (i < g_nfiles && line >= 1 && line < 0x40000)
		a = CODE_BASE + i * 0x100000u + line * 4u;
	UNLOCK();
	return u2big(env, a);
}

J(jobject, UVSCWrapper_1CalcExpression)(WARGS, jstring jexpr)
{
	W_;
	char e[1024];
	Val v;
	int64_t x;
	uint64_t r = BAD_FOOD;
	cstr(env, jexpr, e, sizeof e);
	LOCK();
	if (eval(w, e, &v)) {
		if (v.type == T_STRUCT)
			r = v.addr;
		else if (value(w, v, &x))
			r = (uint32_t)x;
	}
	UNLOCK();
	return u2big(env, r);
}

J(jstring, UVSCWrapper_1EvalExpressionToString)(WARGS, jstring jexpr, jobject addr)
{
	W_;
	char e[1024], s[1100];
	Val v;
	cstr(env, jexpr, e, sizeof e);
	LOCK();
	if (eval(w, e, &v))
		show(w, v, s, sizeof s);
	else
		snprintf(s, sizeof s, "<cannot evaluate '%s'>", e);
	UNLOCK();
	return jstr(env, s);
}

/* ---------------------------------------------------------------------------------------------- */
/* Variables                                                                                       */

J(jint, UVSCWrapper_1EvaluateWatchExpression)(WARGS, jstring jexpr, jobject addr)
{
	W_;
	char buf[1024], *e = buf;
	Val v;
	int id = 0;
	cstr(env, jexpr, buf, sizeof buf);
	while (isspace((unsigned char)*e))
		e++;
	for (char *z = e + strlen(e); z > e && isspace((unsigned char)z[-1]); )
		*--z = 0;
	LOCK();
	for (int i = 0; i < w->nvars && !id; i++)
		if (w->vars[i].watch && !strcmp(w->vars[i].expr, e))
			id = i + 1;
	if (!id && strlen(e) < sizeof w->vars[0].expr && eval(w, e, &v) && (id = var_add(w, e, e, 0)))
		var(w, id)->watch = 1;
	if (!id)
		seterr(w, "Cannot evaluate '%s'", e);
	UNLOCK();
	return id;
}

J(jint, UVSCWrapper_1RemoveWatchExpression)(WARGS, jstring jexpr)
{
	return 0;		/* the id stays reserved for the expression */
}

J(jint, UVSCWrapper_1EnumVariables)(WARGS, jint id, jint f, jint t)
{
	W_;
	LOCK();
	int n = nkids(w, id, f, t);
	UNLOCK();
	return n;
}

J(jint, UVSCWrapper_1GetVariableCount)(WARGS, jint id, jint f, jint t)
{
	W_;
	LOCK();
	int n = nkids(w, id, f, t);
	UNLOCK();
	return n;
}

J(jint, UVSCWrapper_1GetVariableID)(WARGS, jint pid, jint f, jint t, jint i)
{
	W_;
	LOCK();
	int id = kid(w, pid, f, t, i);
	UNLOCK();
	return id;
}

/** The text queries: 0 name, 1 qualified name (its expression), 2 type, 3 value. */
static jstring vartext(JNIEnv *env, W *w, int id, int what)
{
	char s[300] = "";
	Val v;
	LOCK();
	Var *x = var(w, id);
	if (x && what == 0)
		snprintf(s, sizeof s, "%s", x->name);
	else if (x && what == 1)
		snprintf(s, sizeof s, "%s", x->expr);
	else if (var_eval(w, id, &v) && what == 2)
		snprintf(s, sizeof s, "%s", tname[v.type]);
	else if (x && what == 3 && var_eval(w, id, &v))
		show(w, v, s, sizeof s);
	else if (x && what == 3)
		snprintf(s, sizeof s, "<cannot evaluate>");
	UNLOCK();
	return jstr(env, s);
}

J(jstring, UVSCWrapper_1GetVariableName)(WARGS, jint id, jint f, jint t)
{
	W_;
	return vartext(env, w, id, 0);
}

J(jstring, UVSCWrapper_1GetQualifiedVariableName)(WARGS, jint id, jint f, jint t)
{
	W_;
	return vartext(env, w, id, 1);
}

J(jstring, UVSCWrapper_1GetVariableType)(WARGS, jint id, jint f, jint t)
{
	W_;
	return vartext(env, w, id, 2);
}

J(jstring, UVSCWrapper_1GetVariableValue)(WARGS, jint id, jint f, jint t)
{
	W_;
	return vartext(env, w, id, 3);
}

J(jint, UVSCWrapper_1GetVariableTypeSize)(WARGS, jint id, jint f, jint t)
{
	W_;
	Val v;
	LOCK();
	int n = var_eval(w, id, &v) ? tsize[v.type] : 0;
	UNLOCK();
	return n;
}

J(jint, UVSCWrapper_1GetVariableFlags)(WARGS, jint id, jint f, jint t)
{
	W_;
	Val v;
	int r = 0;
	LOCK();
	if (var_eval(w, id, &v))
		r = tflags[v.type] | editable(v) | var(w, id)->storage;
	UNLOCK();
	return r;
}

J(jboolean, UVSCWrapper_1IsVariableValueEditable)(WARGS, jint id, jint f, jint t)
{
	W_;
	Val v;
	LOCK();
	int r = var_eval(w, id, &v) && editable(v);
	UNLOCK();
	return r;
}

J(jboolean, UVSCWrapper_1SetVariableValue)(WARGS, jint id, jint f, jint t, jstring jexpr)
{
	W_;
	char e[1024];
	Val dst, src;
	int64_t x;
	cstr(env, jexpr, e, sizeof e);
	LOCK();
	int ok = var_eval(w, id, &dst) && editable(dst) && ram_ok(dst.addr, 4) && eval(w, e, &src)
		&& value(w, src, &x);
	if (ok)
		wr32(w, dst.addr, (uint32_t)x);
	else
		seterr(w, "Cannot set value '%s'", e);
	UNLOCK();
	return ok;
}

/* ---------------------------------------------------------------------------------------------- */
/* Breakpoints                                                                                     */

static jlong addbp(JNIEnv *env, W *w, jstring jexpr, int type, int acc, int count, int enabled)
{
	char e[1024];
	Val v;
	int64_t x = 0;
	long long id = 0;
	cstr(env, jexpr, e, sizeof e);
	LOCK();
	if (w->nbps < MAXBPS && eval(w, e, &v) && ((type != 1 && v.lval) || value(w, v, &x))) {
		Bp *b = &w->bps[w->nbps++];
		b->id = id = ++w->nextbp;
		b->type = type >= 1 && type <= 4 ? type : 4;
		b->count = count;
		b->hits = 0;
		b->enabled = enabled;
		b->addr = type != 1 && v.lval ? v.addr : (uint32_t)x;
		b->size = type != 1 && v.lval ? (uint32_t)tsize[v.type] : (acc > 0 ? acc : 1);
	} else
		seterr(w, "Cannot set breakpoint at '%s'", e);
	UNLOCK();
	return id;
}

J(jlong, UVSCWrapper_1CreateExecBreakpoint)(WARGS, jstring jexpr, jint count, jboolean enabled)
{
	W_;
	return addbp(env, w, jexpr, 1, 4, count, enabled);
}

J(jlong, UVSCWrapper_1CreateWatchpoint)(WARGS, jstring jexpr, jint type, jint acc, jint count,
	jboolean enabled)
{
	W_;
	return addbp(env, w, jexpr, type, acc, count, enabled);
}

static Bp *findbp(W *w, jlong id)
{
	for (int i = 0; i < w->nbps; i++)
		if (w->bps[i].id == id)
			return &w->bps[i];
	return NULL;
}

J(jint, UVSCWrapper_1DeleteBreakpoint)(WARGS, jlong id)
{
	W_;
	LOCK();
	Bp *b = findbp(w, id);
	if (b)
		memmove(b, b + 1, (w->bps + --w->nbps - b) * sizeof *b);
	UNLOCK();
	return b ? 0 : 1;
}

J(jint, UVSCWrapper_1EnableBreakpoint)(WARGS, jlong id, jboolean enable)
{
	W_;
	LOCK();
	Bp *b = findbp(w, id);
	if (b)
		b->enabled = enable;
	UNLOCK();
	return b ? 0 : 1;
}

J(jint, UVSCWrapper_1EnumerateBreakpoints)(WARGS)
{
	W_;
	LOCK();
	memcpy(w->bpenum, w->bps, sizeof w->bps);
	int n = w->nbpenum = w->nbps;
	UNLOCK();
	return n;
}

/** "breakpoint created <exec|read|write|readwrite> <ID-hex> <ADDR-hex> <count> <0|1>" */
J(jstring, UVSCWrapper_1GetEnumeratedBreakpoint)(WARGS, jint i)
{
	W_;
	static const char *type[] = { "", "exec", "read", "write", "readwrite" };
	char s[128] = "";
	LOCK();
	if (i >= 0 && i < w->nbpenum) {
		Bp *b = &w->bpenum[i];
		snprintf(s, sizeof s, "breakpoint created %s %llx %08X %d %d", type[b->type], b->id, b->addr,
			b->count, b->enabled);
	}
	UNLOCK();
	return jstr(env, s);
}

J(void, UVSCWrapper_1ClearBreakpointEnumeration)(WARGS)
{
	W_;
	LOCK();
	w->nbpenum = 0;
	UNLOCK();
}

/* ---------------------------------------------------------------------------------------------- */
/* Registers: one group "Core"; R0-R12 SP LR PC xPSR, then the flags N Z C V as xPSR's children     */

J(jint, UVSCWrapper_1EnumRegisters)(WARGS)
{
	return 0;
}

J(jint, UVSCWrapper_1ReadRegisterValues)(WARGS)
{
	return 0;
}

J(jint, UVSCWrapper_1GetRegisterGroupCount)(WARGS)
{
	return 1;
}

J(jstring, UVSCWrapper_1GetRegisterGroupName)(WARGS, jint i)
{
	return jstr(env, i == 0 ? "Core" : "");
}

J(jint, UVSCWrapper_1GetRegisterCount)(WARGS)
{
	return NREGS;
}

J(jboolean, UVSCWrapper_1IsRegister)(WARGS, jint i)
{
	return i >= 0 && i < NREGS;
}

J(jstring, UVSCWrapper_1GetRegisterName)(WARGS, jint i)
{
	return jstr(env, i >= 0 && i < NREGS ? rname[i] : "");
}

J(jstring, UVSCWrapper_1GetRegisterValueString)(WARGS, jint i)
{
	W_;
	char s[16] = "";
	LOCK();
	if (i == 15)
		snprintf(s, sizeof s, "0x%08X", w->pc);
	else if (i >= 0 && i <= 16)
		snprintf(s, sizeof s, "0x%08X", w->reg[i]);
	else if (i > 16 && i < NREGS)
		snprintf(s, sizeof s, "%u", (w->reg[16] >> (48 - i)) & 1);
	UNLOCK();
	return jstr(env, s);
}

J(jboolean, UVSCWrapper_1IsRegisterEditable)(WARGS, jint i)
{
	return i >= 0 && i < NREGS;
}

J(jboolean, UVSCWrapper_1RegisterHasParent)(WARGS, jint i)
{
	return i > 16 && i < NREGS;
}

J(jboolean, UVSCWrapper_1RegisterHasChildren)(WARGS, jint i)
{
	return i == 16;
}

J(jint, UVSCWrapper_1GetRegisterGroupIndex)(WARGS, jint i)
{
	return 0;
}

J(jint, UVSCWrapper_1SetRegisterValue)(WARGS, jint i, jstring jexpr)
{
	W_;
	char e[1024];
	Val v;
	int64_t x;
	cstr(env, jexpr, e, sizeof e);
	LOCK();
	int ok = i >= 0 && i < NREGS && eval(w, e, &v) && value(w, v, &x);
	if (!ok)
		seterr(w, "Cannot set register to '%s'", e);
	else if (i == 15)
		w->pc = (uint32_t)x;
	else if (i > 16)
		w->reg[16] = (w->reg[16] & ~(1u << (48 - i))) | (x ? 1u << (48 - i) : 0);
	else
		w->reg[i] = (uint32_t)x;
	UNLOCK();
	return !ok;
}

/* ---------------------------------------------------------------------------------------------- */
/* Memory and disassembly                                                                          */

J(jint, UVSCWrapper_1ReadMemory)(WARGS, jobject addr, jbyteArray buf, jint n)
{
	W_;
	uint64_t a = big2u(env, addr);
	int r = 0;
	if (n <= 0)
		return 0;
	jbyte *tmp = malloc(n);
	LOCK();
	if (a <= 0xFFFFFFFFu && ram_ok((uint32_t)a, n))
		memcpy(tmp, w->ram + (a - RAM_BASE), n);
	else if (a >= CODE_BASE && a + n <= CODE_BASE + 0x8000000u)
		for (int i = 0; i < n; i++)		/* code: NOP (0xBF00) halfwords */
			tmp[i] = (a + i) & 1 ? (jbyte)0xBF : 0;
	else {
		seterr(w, "Cannot access memory at 0x%llX", (unsigned long long)a);
		r = 1;
	}
	UNLOCK();
	if (!r)
		(*env)->SetByteArrayRegion(env, buf, 0, n, tmp);
	free(tmp);
	return r;
}

J(jint, UVSCWrapper_1WriteMemory)(WARGS, jobject addr, jbyteArray buf, jint n)
{
	W_;
	uint64_t a = big2u(env, addr);
	int r = 0;
	if (n <= 0)
		return 0;
	jbyte *tmp = malloc(n);
	(*env)->GetByteArrayRegion(env, buf, 0, n, tmp);
	LOCK();
	if (a <= 0xFFFFFFFFu && ram_ok((uint32_t)a, n))
		memcpy(w->ram + (a - RAM_BASE), tmp, n);
	else {
		seterr(w, "Cannot write memory at 0x%llX", (unsigned long long)a);
		r = 1;
	}
	UNLOCK();
	free(tmp);
	return r;
}

/** Text of a source line, "" when the file has no such line. */
static void srctext(const char *path, int line, char *out, size_t n)
{
	int c, l = 1;
	out[0] = 0;
	FILE *f = fopen(path, "r");
	if (!f)
		return;
	while (l < line && (c = fgetc(f)) != EOF)
		if (c == '\n')
			l++;
	if (l == line && fgets(out, n, f))
		out[strcspn(out, "\r\n")] = 0;
	fclose(f);
}

/** "<line>: <source text>" followed by "0x<addr> <OPCODE> <args>", one instruction per line, for
 * the range the caller sized the buffer for (256 bytes per address byte). */
J(jint, UVSCWrapper_1ReadDisassembly)(WARGS, jobject addr, jbyteArray buf, jint len, jint before)
{
	char s[400], text[200];
	int fi, l, o = 0;
	if (len <= 0)
		return 0;
	uint32_t a = (uint32_t)big2u(env, addr) & ~3u, end = a + (len / 256 > 4 ? len / 256 : 4);
	char *out = malloc(len);
	LOCK();
	for (; a < end; a += 4) {
		int k = 0;
		if (src_of(a, &fi, &l)) {
			srctext(g_files[fi], l, text, sizeof text);
			k = snprintf(s, sizeof s, "%d: %s\n", l, text);
		}
		k += snprintf(s + k, sizeof s - k, "0x%08x %s %s\n", a, ops[(a >> 2) % 6][0], ops[(a >> 2) % 6][1]);
		if (o + k > len)
			break;
		memcpy(out + o, s, k);
		o += k;
	}
	UNLOCK();
	(*env)->SetByteArrayRegion(env, buf, 0, o, (jbyte *)out);
	free(out);
	return o;
}

/* ---------------------------------------------------------------------------------------------- */
/* Menus: 0 windows, 1 system viewer, 2 peripherals, 6 toolbox                                     */

static const Menu *menu(int type, int *n)
{
	switch (type) {
	case 0: *n = sizeof menu0 / sizeof *menu0; return menu0;
	case 1: *n = sizeof menu1 / sizeof *menu1; return menu1;
	case 2: *n = sizeof menu2 / sizeof *menu2; return menu2;
	case 6: *n = sizeof menu6 / sizeof *menu6; return menu6;
	}
	*n = 0;
	return NULL;
}

static const Menu *entry_at(int type, int i)
{
	int n;
	const Menu *m = menu(type, &n);
	return i >= 0 && i < n ? &m[i] : NULL;
}

J(jint, UVSCWrapper_1EnumMenus)(WARGS, jint type)
{
	int n;
	menu(type, &n);
	return n;
}

J(jint, UVSCWrapper_1GetMenuID)(WARGS, jint type, jint i)
{
	const Menu *m = entry_at(type, i);
	return m ? m->id : -1;
}

J(jstring, UVSCWrapper_1GetMenuLabel)(WARGS, jint type, jint i)
{
	const Menu *m = entry_at(type, i);
	return jstr(env, m ? m->label : "");
}

J(jboolean, UVSCWrapper_1IsMenuGroup)(WARGS, jint type, jint i)
{
	const Menu *m = entry_at(type, i);
	return m && m->kind == 1;
}

J(jboolean, UVSCWrapper_1IsMenuItem)(WARGS, jint type, jint i)
{
	const Menu *m = entry_at(type, i);
	return m && m->kind == 0;
}

J(jboolean, UVSCWrapper_1IsMenuEnabled)(WARGS, jint type, jint i)
{
	return entry_at(type, i) != NULL;
}

J(jint, UVSCWrapper_1ExecMenu)(WARGS, jint type, jint id)
{
	W_;
	int n, r = 1;
	const Menu *m = menu(type, &n);
	LOCK();
	for (int i = 0; i < n; i++)
		if (m[i].kind == 0 && m[i].id == id) {
			if (type == 6)
				post(w, K_OUTPUT, 0, "Toolbox: %s (counter=%u)\n", m[i].label, rd32(w, A_COUNTER));
			else
				post(w, K_OUTPUT, 0, "Opened %s\n", m[i].label);
			r = 0;
		}
	if (r)
		seterr(w, "No menu entry %d of type %d", id, type);
	UNLOCK();
	return r;
}
