/*
 * Resolves a domain service implementation for an interface type by handing the lookup to
 * MalBusinessFactory.serviceOf.
 */
package kd.scm.mal.domain.service;

import kd.scm.mal.business.factory.MalBusinessFactory;

/**
 * 领域服务工厂：接口 x.Y 的实现为 x.impl.YImpl（与业务服务工厂同一查找，见 MalBusinessFactory.serviceOf）
 */
public class DomainServiceFactory {
    private DomainServiceFactory() {
    }

    public static <T> T serviceOf(Class<T> type) {
        return MalBusinessFactory.serviceOf(type);
    }
}
