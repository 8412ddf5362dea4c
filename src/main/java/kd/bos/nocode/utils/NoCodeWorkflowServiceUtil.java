/*
 * Finds the workflow process models whose start node is triggered by a given form.
 * getProcessesByEntityNumber gathers the form's id and number into a set of keys. It asks
 * getStartFormId for each model's start-node form, read from the model's JSON data, and returns
 * the matching models as small ordered maps.
 */
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * 无代码流程服务工具类
 */
public class NoCodeWorkflowServiceUtil {

    private static final Log log = LogFactory.getLog(NoCodeWorkflowServiceUtil.class);

    private NoCodeWorkflowServiceUtil() {
        throw new IllegalStateException("NoCodeWorkflowServiceUtil class");
    }

    /**
     * 由表单触发的流程：开始节点的触发表单是该表单的流程模型
     *
     * @param entityNumber 表单编码或表单id
     * @return 流程列表，每项含 id、name、number、appId
     */
    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        // The set holds the argument plus the id looked up by number and the number looked up by
        // id. A start form stored as either id or number then matches whichever one the caller
        // passes.
        Set<String> formKeys = new HashSet<>(Arrays.asList(entityNumber,
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetadataDao.getNumberById(entityNumber)));
        formKeys.remove(null);

        List<Map<String, Object>> processes = new ArrayList<>();
        // Every process model is fetched and its JSON parsed on each call.
        for (ProcessModel model : NoCodeWorkflowServiceHelper.getProcesses()) {
            String formId = getStartFormId(model);
            if (formId != null && formKeys.contains(formId)) {
                Map<String, Object> process = new LinkedHashMap<>(4);
                process.put("id", String.valueOf(model.getId()));
                process.put("name", model.getName() == null ? null : model.getName().getLocaleValue());
                process.put("number", model.getNumber());
                process.put("appId", model.getAppId());
                processes.add(process);
            }
        }
        return processes;
    }

    /**
     * 流程开始节点的触发表单（去掉应用前缀），没有时返回null
     */
    private static String getStartFormId(ProcessModel model) {
        try {
            // Blank data, or JSON without a nodes array, yields null.
            JSONObject content = StringUtils.isBlank(model.getData()) ? null : JSON.parseObject(model.getData());
            JSONArray nodes = content == null ? null : content.getJSONArray("nodes");
            if (nodes == null) {
                return null;
            }
            for (JSONObject node : nodes.toJavaList(JSONObject.class)) {
                String formId = node.getString("formId");
                // The first node whose type begins with start, ignoring case, and that has a
                // non-blank formId decides the result. The greedy pattern strips everything
                // through the last non-word character, so app1.bos_user becomes bos_user and
                // bos_user stays as it is.
                if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(node.getString("type"), "start")
                        && StringUtils.isNotBlank(formId)) {
                    // 应用id与表单之间以非字母数字下划线的字符分隔
                    return formId.replaceAll("^.*\\W", "");
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON or node data is logged and treated as having no start form.
            log.warn(e);
        }
        return null;
    }
}
