package cn.ralverio.main.bean;

/**
 * One entry of the online config list: a key and its value.
 */
public class OnlineConfig extends Parameter {
}
