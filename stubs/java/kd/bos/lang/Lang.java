// Stand-in for the host platform: the languages a user may work in.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
