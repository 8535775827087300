/*
 * Finds the enabled monitor-log rows hit by the given goods or product pools, maps them into
 * GoodsMonitorLog, and renders the rows of one control type as a multi-line message. Callers fetch
 * the logs once with getGoodsMonitorLogs. They can then pass the same collection to both the
 * disable and notify builders, which filter in memory and make no further query.
 */
package kd.scm.mal.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsMonitorLog;

/**
 * 商品监控日志（mal_goodsmonitorlog）：商品或其商品池触发的、仍有效的监控规则，及其管控方式
 */
public class MalGoodsMonitorLogService {
    private static final String MONITOR_LOG = "mal_goodsmonitorlog";

    /**
     * 商品（id 文本）或商品池触发的有效监控日志
     */
    public Collection<GoodsMonitorLog> getGoodsMonitorLogs(List<String> goodsIds, List<Long> prodPoolIds) {
        // Goods ids arrive as text and are converted before any query; goodsIds must be non-null,
        // and a non-numeric id throws NumberFormatException.
        List<Long> ids = new ArrayList<>(goodsIds.size());
        for (String goodsId : goodsIds) {
            ids.add(Long.valueOf(goodsId));
        }
        // The or is nested inside the enable condition: a row must be enabled ("1") and match
        // either the goods list or the pool list.
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("goods", "in", ids).or("prodpool", "in", prodPoolIds));
        List<GoodsMonitorLog> logs = new ArrayList<>();
        // Sorting by id keeps the row order, and so the order of the message lines, the same
        // across calls.
        for (DynamicObject row : QueryServiceHelper.query(MONITOR_LOG, "goods.number,goods.name,rulename,controltype,detail",
                filter.toArray(), "id")) {
            GoodsMonitorLog log = new GoodsMonitorLog();
            log.setGoodsNumber(row.getString("goods.number"));
            log.setGoodsName(row.getString("goods.name"));
            log.setRuleName(row.getString("rulename"));
            log.setControlType(row.getString("controltype"));
            log.setDetail(row.getString("detail"));
            logs.add(log);
        }
        return logs;
    }

    /**
     * 禁采日志的明细，一行一条；没有时为空文本
     */
    public String getDisableDetailMsg(Collection<GoodsMonitorLog> logs) {
        return detailMsg(logs, GoodsMonitorLog.CONTROL_DISABLE);
    }

    /**
     * 通知日志的明细，一行一条；没有时为空文本
     */
    public String getNotifyDetailMsg(Collection<GoodsMonitorLog> logs) {
        return detailMsg(logs, GoodsMonitorLog.CONTROL_NOTIFY);
    }

    /**
     * Keeps the logs whose control type equals the requested one and formats each with number,
     * name, rule and detail. Lines are joined with the platform line separator: no match gives an
     * empty string, and one match gives a single line with no separator.
     */
    private static String detailMsg(Collection<GoodsMonitorLog> logs, String controlType) {
        List<String> lines = new ArrayList<>();
        for (GoodsMonitorLog log : logs) {
            // The constant is on the left of equals, so a log with a null control type simply
            // never matches.
            if (controlType.equals(log.getControlType())) {
                lines.add(String.format(ResManager.loadKDString("商品 %1$s %2$s 触发监控规则“%3$s”：%4$s", "MalGoodsMonitorLogService_0",
                        "scm-mal-business"), log.getGoodsNumber(), log.getGoodsName(), log.getRuleName(), log.getDetail()));
            }
        }
        return String.join(System.lineSeparator(), lines);
    }
}
