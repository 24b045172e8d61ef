/*
 * Stand-in for librecomparch.so, the native engine, which is not in this repo and is not rebuilt.
 * It holds only the natives the app calls, working on plain files under the dir given to setAppDir:
 *   games/<id>.<ext>    an installed game; release id and title are its name without extension
 *   code/<id>           a game's built code, written when its pretend build succeeds
 *   kit_version.txt     the installed build kit's stamp; builds fail without it
 *   reports/<name>/     a crash report: report.txt (lines: game, summary, cause, frames) and its
 *                       files; sent.txt holds the note once it is sent, and ends its pending
 *   settings.toml       the global settings text
 *   http_progress.txt   the last progress told to httpProgress: "progress done total"
 * A build is pretend: each buildPoll does one step, with no clock.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <dirent.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define JNI(name) Java_io_github_ixtalix_recomparch_NativeLibrary_##name
#define MAX_GAMES 64
#define STEPS 3

static char app_dir[2048];
static const char *step_names[STEPS] = {"Translating", "Compiling", "Linking"};

static struct {
    int exists, all, over, ok, cancel;
    char release[256];            /* "" for build all */
    char ids[MAX_GAMES][256];
    int count, step;              /* step: steps done over all the build's games */
    char result[512];
} build;

static int exists(const char *path) {
    struct stat st;
    return stat(path, &st) == 0;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    char *text = calloc(n + 1, 1);
    fread(text, 1, n, f);
    fclose(f);
    return text;
}

static void write_file(const char *path, const char *text) {
    FILE *f = fopen(path, "wb");
    if (f) { fputs(text, f); fclose(f); }
}

static int by_name(const void *a, const void *b) {
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The sorted names in dir, leaving out hidden ones; the caller frees them. */
static int list_dir(const char *dir, char ***names) {
    int n = 0, cap = 16;
    *names = malloc(cap * sizeof(char *));
    DIR *d = opendir(dir);
    if (!d) return 0;
    for (struct dirent *e; (e = readdir(d));) {
        if (e->d_name[0] == '.') continue;
        if (n == cap) *names = realloc(*names, (cap *= 2) * sizeof(char *));
        (*names)[n++] = strdup(e->d_name);
    }
    closedir(d);
    qsort(*names, n, sizeof(char *), by_name);
    return n;
}

static void free_names(char **names, int n) {
    while (n--) free(names[n]);
    free(names);
}

/* Release ids of the installed games, in name order. */
static int games(char ids[][256], int max) {
    char dir[4096], **names;
    snprintf(dir, sizeof dir, "%s/games", app_dir);
    int n = list_dir(dir, &names), count = 0;
    for (int i = 0; i < n && count < max; i++) {
        char *dot = strrchr(names[i], '.');
        if (dot && dot != names[i]) *dot = 0;
        snprintf(ids[count++], 256, "%s", names[i]);
    }
    free_names(names, n);
    return count;
}

static int is_game(const char *id) {
    char ids[MAX_GAMES][256];
    int n = games(ids, MAX_GAMES);
    for (int i = 0; i < n; i++) if (!strcmp(ids[i], id)) return 1;
    return 0;
}

static jobjectArray strings(JNIEnv *env, const char **items, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, items[i]));
    return a;
}

static const char *chars(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

JNIEXPORT void JNICALL JNI(setAppDir)(JNIEnv *env, jclass cls, jstring dir) {
    chars(env, dir, app_dir, sizeof app_dir);
    memset(&build, 0, sizeof build);  /* a new app dir is a new engine session */
}

JNIEXPORT jobjectArray JNICALL JNI(listGames)(JNIEnv *env, jclass cls) {
    char ids[MAX_GAMES][256], rows[MAX_GAMES][520];
    const char *items[MAX_GAMES];
    int n = games(ids, MAX_GAMES);
    for (int i = 0; i < n; i++) {
        snprintf(rows[i], sizeof rows[i], "%s\t%s", ids[i], ids[i]);
        items[i] = rows[i];
    }
    return strings(env, items, n);
}

/* Builds */

static const char *refuse_start(const char *id) {
    static char why[512];
    if (build.exists && !build.over) return "A build is already running.";
    if (!is_game(id)) {
        snprintf(why, sizeof why, "There is no game %s.", id);
        return why;
    }
    return NULL;
}

static void begin(const char *release, int all) {
    memset(&build, 0, sizeof build);
    build.exists = 1;
    build.all = all;
    snprintf(build.release, sizeof build.release, "%s", release);
}

JNIEXPORT jstring JNICALL JNI(buildStart)(JNIEnv *env, jclass cls, jstring release) {
    char id[256];
    const char *why = refuse_start(chars(env, release, id, sizeof id));
    if (why) return (*env)->NewStringUTF(env, why);
    begin(id, 0);
    snprintf(build.ids[build.count++], 256, "%s", id);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobjectArray JNICALL JNI(buildAllFind)(JNIEnv *env, jclass cls) {
    char ids[MAX_GAMES][256], path[4096];
    const char *items[MAX_GAMES];
    int n = games(ids, MAX_GAMES), left = 0;
    for (int i = 0; i < n; i++) {
        snprintf(path, sizeof path, "%s/code/%s", app_dir, ids[i]);
        if (!exists(path)) items[left++] = ids[i];
    }
    return strings(env, items, left);
}

JNIEXPORT jstring JNICALL JNI(buildAllStart)(JNIEnv *env, jclass cls, jobjectArray releases) {
    int n = (*env)->GetArrayLength(env, releases);
    char ids[MAX_GAMES][256];
    if (n > MAX_GAMES) n = MAX_GAMES;
    for (int i = 0; i < n; i++) {
        chars(env, (*env)->GetObjectArrayElement(env, releases, i), ids[i], 256);
        const char *why = refuse_start(ids[i]);
        if (why) return (*env)->NewStringUTF(env, why);
    }
    begin("", 1);
    memcpy(build.ids, ids, sizeof ids);
    build.count = n;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL JNI(buildCancel)(JNIEnv *env, jclass cls) {
    build.cancel = 1;
}

static void end(int ok, const char *result) {
    build.over = 1;
    build.ok = ok;
    snprintf(build.result, sizeof build.result, "%s", result);
}

/* One step of the build, then its state: [0] exists, [3] step, [4] steps, [5] step text,
 * [6] over, [7] succeeded, [8] result; a build all adds [10] game, [11] its number, [12] count. */
JNIEXPORT jobjectArray JNICALL JNI(buildPoll)(JNIEnv *env, jclass cls, jstring release) {
    char id[256], path[4096], step[16], steps[16], number[16], count[16];
    int mine = build.exists && !strcmp(chars(env, release, id, sizeof id), build.release);
    if (mine && !build.over) {
        snprintf(path, sizeof path, "%s/kit_version.txt", app_dir);
        if (build.cancel) end(0, "The build was cancelled.");
        else if (!exists(path)) end(0, "The build kit is not installed.");
        else if (build.step == build.count * STEPS) {
            snprintf(path, sizeof path, "%d games built.", build.count);
            end(1, build.all ? path : "Built.");
        } else if (++build.step % STEPS == 0) {
            snprintf(path, sizeof path, "%s/code", app_dir);
            mkdir(path, 0755);
            snprintf(path, sizeof path, "%s/code/%s", app_dir, build.ids[build.step / STEPS - 1]);
            write_file(path, "pretend code\n");
        }
    }
    int game = build.step > 0 ? (build.step - 1) / STEPS : 0;
    int in_game = build.step > 0 ? (build.step - 1) % STEPS + 1 : 0;
    snprintf(step, sizeof step, "%d", in_game);
    snprintf(steps, sizeof steps, "%d", STEPS);
    snprintf(number, sizeof number, "%d", game + 1);
    snprintf(count, sizeof count, "%d", build.count);
    const char *s[] = {
        mine ? "1" : "0", build.release, "", step, steps,
        in_game ? step_names[in_game - 1] : "", build.over ? "1" : "0", build.ok ? "1" : "0",
        build.result, "", build.ids[game], number, count,
    };
    return strings(env, s, mine && build.all ? 13 : 9);
}

/* Crash reports */

static int in_reports(const char *dir) {
    char root[4096];
    snprintf(root, sizeof root, "%s/reports/", app_dir);
    return !strncmp(dir, root, strlen(root)) && !strstr(dir, "..");
}

static int pending(const char *dir) {
    char path[4096], sent[4096];
    snprintf(path, sizeof path, "%s/report.txt", dir);
    snprintf(sent, sizeof sent, "%s/sent.txt", dir);
    return in_reports(dir) && exists(path) && !exists(sent);
}

JNIEXPORT jobjectArray JNICALL JNI(reportsPending)(JNIEnv *env, jclass cls) {
    char root[4096], dir[4096], path[4096], **names;
    snprintf(root, sizeof root, "%s/reports", app_dir);
    int n = list_dir(root, &names), count = 0;
    const char **rows = malloc((n + 1) * sizeof(char *));
    for (int i = 0; i < n; i++) {
        snprintf(dir, sizeof dir, "%s/%s", root, names[i]);
        if (!pending(dir)) continue;
        snprintf(path, sizeof path, "%s/report.txt", dir);
        char *text = read_file(path), *field[4] = {"", "", "", ""}, *p = text;
        size_t size = strlen(dir) + strlen(text) + 16;
        for (int f = 0; f < 4 && p; f++) {
            field[f] = p;
            p = f < 3 ? strchr(p, '\n') : NULL;
            if (p) *p++ = 0;
        }
        for (size_t l = strlen(field[3]); l && field[3][l - 1] == '\n';) field[3][--l] = 0;
        char **files;
        int nf = list_dir(dir, &files);
        for (int f = 0; f < nf; f++) size += strlen(files[f]) + 1;
        char *row = malloc(size);
        sprintf(row, "%s\t%s\t%s\t%s\t%s\t", dir, field[0], field[1], field[2], field[3]);
        for (int f = 0; f < nf; f++) {
            if (f) strcat(row, "\r");
            strcat(row, files[f]);
        }
        free_names(files, nf);
        free(text);
        rows[count++] = row;
    }
    jobjectArray result = strings(env, rows, count);
    while (count--) free((char *)rows[count]);
    free(rows);
    free_names(names, n);
    return result;
}

JNIEXPORT jstring JNICALL JNI(reportMakeGame)(JNIEnv *env, jclass cls, jstring release, jstring data) {
    char id[256], data_dir[2048], dir[4096], path[4096], text[8192];
    chars(env, release, id, sizeof id);
    chars(env, data, data_dir, sizeof data_dir);
    if (!is_game(id)) return (*env)->NewStringUTF(env, "");
    snprintf(path, sizeof path, "%s/reports", app_dir);
    mkdir(path, 0755);
    for (int i = 1; snprintf(dir, sizeof dir, "%s/%s-%d", path, id, i), exists(dir); i++) {}
    mkdir(dir, 0755);
    snprintf(path, sizeof path, "%s/report.txt", dir);
    snprintf(text, sizeof text, "%s\nA report asked for from the game list.\n\n", id);
    write_file(path, text);
    snprintf(path, sizeof path, "%s/paths.txt", dir);
    snprintf(text, sizeof text, "app dir: %s\ndata dir: %s\n", app_dir, data_dir);
    write_file(path, text);
    return (*env)->NewStringUTF(env, dir);
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    return remove(path);
}

JNIEXPORT void JNICALL JNI(reportDecline)(JNIEnv *env, jclass cls, jstring report) {
    char dir[4096];
    if (in_reports(chars(env, report, dir, sizeof dir)))
        nftw(dir, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
}

/* Stands in for the report server: the note stays with the report, which is no longer pending. */
JNIEXPORT jobjectArray JNICALL JNI(reportSend)(JNIEnv *env, jclass cls, jstring report, jstring note) {
    char dir[4096], path[4096], text[8192];
    if (!pending(chars(env, report, dir, sizeof dir))) {
        const char *r[] = {"0", "There is no such report to send."};
        return strings(env, r, 2);
    }
    snprintf(path, sizeof path, "%s/sent.txt", dir);
    write_file(path, chars(env, note, text, sizeof text));
    const char *r[] = {"1", "Thank you, the report was sent."};
    return strings(env, r, 2);
}

/* The first element is the global settings text. */
JNIEXPORT jobjectArray JNICALL JNI(settingsOpen)(JNIEnv *env, jclass cls, jstring release) {
    char path[4096];
    snprintf(path, sizeof path, "%s/settings.toml", app_dir);
    char *text = read_file(path);
    const char *s[] = {text ? text : ""};
    jobjectArray result = strings(env, s, 1);
    free(text);
    return result;
}

JNIEXPORT jboolean JNICALL JNI(httpProgress)(JNIEnv *env, jclass cls, jlong progress, jlong done, jlong total) {
    char path[4096], text[96];
    snprintf(path, sizeof path, "%s/http_progress.txt", app_dir);
    snprintf(text, sizeof text, "%lld %lld %lld\n", (long long)progress, (long long)done, (long long)total);
    write_file(path, text);
    return JNI_TRUE;
}
