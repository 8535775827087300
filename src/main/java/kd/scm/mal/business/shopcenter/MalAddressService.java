/*
 * Fixes both ids; the form id is set, so the menu id only drives tabs.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 预置菜单“我的地址”（mal_address）的服务
 */
public class MalAddressService extends MalDefaultService {
    public MalAddressService() {
        super("mal_address", "1626982999377998848");
    }
}
