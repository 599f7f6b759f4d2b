// native-lib: the directory server's endpoint addresses and the token sent with every request.
// The server's base address is read from TELEDIR_SERVER (default: this machine's loopback) and
// the token from TELEDIR_TOKEN, each time a method is called.
#include <jni.h>
#include <cstdlib>
#include <string>

static std::string setting(const char *name, const char *fallback) {
    const char *value = std::getenv(name);
    return value != nullptr && *value != '\0' ? value : fallback;
}

static jstring endpoint(JNIEnv *env, const char *path) {
    std::string base = setting("TELEDIR_SERVER", "http://127.0.0.1:18089/");
    if (base.back() != '/') {
        base += '/';
    }
    return env->NewStringUTF((base + path).c_str());
}

#define ENDPOINT(cls, method, path) \
    extern "C" JNIEXPORT jstring JNICALL Java_raj_teledir_##cls##_##method(JNIEnv *env, jobject) { \
        return endpoint(env, path); \
    }

#define TOKEN(cls) \
    extern "C" JNIEXPORT jstring JNICALL Java_raj_teledir_##cls##_TokSe(JNIEnv *env, jobject) { \
        return env->NewStringUTF(setting("TELEDIR_TOKEN", "teledir-token").c_str()); \
    }

ENDPOINT(District, getDistrict, "District")
ENDPOINT(Search_1Cadre, getCadre, "Cadre")
ENDPOINT(Search_1Dept, getDeptDesig, "DeptDesig")
ENDPOINT(Search_1Dept, getOffice, "Office")
ENDPOINT(Search_1Desig, getDesig, "Desig")
ENDPOINT(Feedback, getFeedbackType, "FeedbackType")
ENDPOINT(Feedback, getFeedbackPost, "FeedbackPost")
ENDPOINT(Search_1Result, getAdvHTML, "AdvHTML")
ENDPOINT(Search_1Result, getCadreHTML, "CadreHTML")
ENDPOINT(Search_1Result, getDeptHTML, "DeptHTML")

TOKEN(District)
TOKEN(Feedback)
TOKEN(Search_1Adv)
TOKEN(Search_1Cadre)
TOKEN(Search_1Dept)
TOKEN(Search_1Desig)
TOKEN(Search_1Result)
