package com.garralin.adf.gbpm.flow.service;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garralin.adf.gbpm.flow.dto.FlowGroupDto;
import com.garralin.adf.gbpm.flow.dto.TbFlowDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.utils.CallResult;
import com.garralin.adf.gbpm.flow.utils.ResponseResult;
import com.garralin.adf.gbpm.flow.vo.FlowAndGroupVo;
import com.garralin.adf.gbpm.flow.vo.FlowPublishVo;
import com.garralin.adf.gbpm.flow.vo.ListenerClassVo;
import com.garralin.adf.gbpm.flow.vo.MultiSignClassVo;
import com.garralin.adf.gbpm.flow.vo.TaskInfoVo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程相关内容Service接口
 * <p>
 *
 */
public interface GbpmFlowService {
    /**
     * 查看流程体（即部署之后的静态图）
     *
     * @param procDefId 流程定义ID
     *
     */
    String viewProcessBpmn(@RequestParam String procDefId) throws IOException;

    /**
     * Matches GbpmTbFlow rows against a MyBatis-Plus Wrapper the caller builds, so any mix of
     * conditions can be tested. The answer is only yes or no, so it cannot tell one match from
     * several.
     */
    boolean existOneInFlow(Wrapper<GbpmTbFlow> wrapper);

    /**
     * Checks existence by process definition key alone. No version or flow ID is passed, so
     * nothing narrows the match below that key.
     */
    boolean existOneByProcDefKey(String procDefKey);

    /**
     * 添加流程
     *
     * @param flow     流程实体
     * @param userName 操作人
     *
     * @return 返回新增了ID等值的实体
     */
    GbpmTbFlow addFlow(GbpmTbFlow flow, String userName);

    /**
     * 通过流程ID获取流程信息
     *
     * @param flowId 流程ID
     *
     * @return 流程信息
     */
    GbpmTbFlow findFlowById(String flowId);

    /**
     * 更新流程
     *
     * @param oldFlow  原流程信息
     * @param newFlow  新流程信息
     * @param userName 操作人
     */
    boolean updateFlow(GbpmTbFlow oldFlow, GbpmTbFlow newFlow, String userName);

    /**
     * 删除流程
     *
     * @param flowId 流程ID
     */
    boolean removeFlow(String flowId);

    /**
     * 根据筛选条件获取所有流程信息表
     *
     * @param filter 流程信息表搜索条件
     *
     * @return 返回搜索后的流程列表
     */
    List<GbpmTbFlow> getFlowListByFilter(TbFlowDto filter);

    /**
     * 通过筛选条件获取流程数量
     *
     * @param filter 流程查询条件
     *
     * @return 返回流程数量
     */
    Long getFlowCountByFilter(TbFlowDto filter);

    /**
     * 分页查询流程（包含流程组分组信息）
     *
     * @param query    查询参数
     * @param pageNo   页码
     * @param pageSize 每页显示个数
     * @param userId   用户ID
     *
     * @return 分页对象
     */
    Page<FlowAndGroupVo> getFlowPageWithRelation(FlowAndGroupVo query, Integer pageNo, Integer pageSize, String userId);

    /**
     * 根据流程ID获取流程发布信息
     *
     * @param flowId 流程ID
     *
     * @return 发布信息列表
     */
    List<FlowPublishVo> getFlowPublishList(String flowId);

    /**
     * 根据发布id查询到流程发布详情
     *
     * @param publishId 流程发布Id
     */
    GbpmTbFlowPublish getFlowPublishById(String publishId);

    /**
     * Takes both the flow and one of its publish records. The signature is the same as
     * IGbpmTbFlowService.updateFlowMainVersion. It returns void and declares no checked exception,
     * so a failure can reach the caller only as an unchecked exception.
     */
    void updateFlowMainVersion(GbpmTbFlow flow, GbpmTbFlowPublish flowPublish);

    /**
     * 添加流程分组
     *
     * @param group    流程组信息实体
     * @param userName 操作人
     */
    GbpmTbFlowGroup addGroup(GbpmTbFlowGroup group, String userName);

    /**
     * 更新流程组信息
     *
     * @param oldGroup 原流程组信息实体
     * @param newGroup 新流程组信息实体
     * @param userName 操作人
     *
     * @return 是否是由于流程组分类编码修改，应该提醒用启动流的用户以查阅最新编码（以防编码输错等情况下，其他用户已经启动流）
     */
    boolean updateGroup(GbpmTbFlowGroup oldGroup, GbpmTbFlowGroup newGroup, String userName);

    /**
     * 根据流程组ID查询流程组详情
     *
     * @param groupId 流程组ID
     *
     * @return 流程组信息
     */
    GbpmTbFlowGroup getFlowGroupById(String groupId);

    /**
     * 删除流程分组
     *
     * @param groupId 流程分组id
     */
    boolean removeGroup(String groupId);

    /**
     * 获取所有的流程组信息
     *
     * @return 流程组信息list
     */
    List<GbpmTbFlowGroup> getAllFlowGroup();

    /**
     * 查询分组信息
     *
     * @param flowGroupDto 查询关键字
     * @param pageNo       页码
     * @param pageSize     每页显示个数
     *
     * @param sort 排序字段
     * @return 分页对象
     */
    Page<GbpmTbFlowGroup> getFlowGroupPage(FlowGroupDto flowGroupDto, Integer pageNo, Integer pageSize, Sort sort);


    /**
     * 根据ID集合获取流程变量列表
     *
     * @param varIds 流程变量ID集合
     *
     * @return 流程变量列表
     */
    List<GbpmTbFlowVar> getFlowVarInList(Set<String> varIds);

    /**
     * 将bpmn.xml文件流转换成BpmnModel
     *
     * @param processFile bpmn.xml文件流
     *
     * @return BpmnModel实例
     */
    BpmnModel convertToBpmnModel(String processFile) throws XMLStreamException;

    /**
     * 构建流程变量扩展属性列表
     *
     * @param elementMap 按自定义属性名称分组的扩展属性元素元素
     *
     * @return 流程变量列表
     */
    List<JSONObject> buildVariableListExtensionElement(Map<String, List<ExtensionElement>> elementMap);

    /**
     * 构建流程节点行为属性列表
     *
     * @param elementMap 按自定义属性名称分组的节点行为元素元素
     *
     * @return 节点行为列表
     */
    List<JSONObject> buildOperationListExtensionElement(Map<String, List<ExtensionElement>> elementMap);

    /**
     * 效验流程部署时候的任务配置是否正确
     *
     * @param flow 流程实体
     *
     * @return 效验结果
     */
    ResponseResult<TaskInfoVo> verifyAndGetInitialTaskInfo(GbpmTbFlow flow) throws XMLStreamException;

    /**
     * 获取所有的任务节点
     *
     * @param bpmnModel bpmn数据
     *
     * @return 任务节点合集
     */
    Map<String, FlowElement> getAllUserTask(BpmnModel bpmnModel);

    /**
     * 获取bpmnModel实例
     *
     * @param procDefId 流程定义ID
     *
     * @return bpmnModel实例
     */
    BpmnModel getBpmnModelByProcDefId(String procDefId);

    /**
     * 获取流程任务的所有入口线段
     *
     * @param flowElement 计划任务
     *
     * @return 连线段对象
     */
    List<SequenceFlow> getElementIncomingFlows(FlowElement flowElement);

    /**
     * 获取流程任务的所有出口线段
     *
     * @param flowElement 计划任务
     *
     * @return 连线段对象
     */
    List<SequenceFlow> getElementOutgoingFlows(FlowElement flowElement);

    /**
     * Takes an already parsed BpmnModel rather than a procDefId. A caller that needs several
     * elements can fetch the model once, for example through getBpmnModelByProcDefId, and pass it
     * to each lookup.
     */
    FlowElement getFlowElement(BpmnModel bpmnModel, String activityId);

    /**
     * 获取流程节点扩展属性元素列表
     *
     * @param flowElement          流程节点
     * @param namespace            扩展属性命名空间
     * @param flowableExtensionKey 扩展属性key值
     *
     * @return 该流程节点的指定键值的扩张属性元素列表
     */
    List<ExtensionElement> getElementExtensionElementList(FlowElement flowElement, String namespace, String flowableExtensionKey);

    /**
     * 获取流程节点的所有上级节点
     *
     * @param flowElement      流程节点
     * @param parentFlowActivs 待返回的变量
     *
     * @return 该流程节点的所有上级节点
     */
    List<UserTask> iteratorFindParentUserTasks(FlowElement flowElement, List<UserTask> parentFlowActivs);

    /**
     * 获取流程节点的所有下级节点
     *
     * @param flowElement      流程节点
     * @param nextFlowElements 待返回的变量
     *
     * @return 该流程节点的所有下级节点
     */
    List<UserTask> iteratorFindNextUserTasks(FlowElement flowElement, List<UserTask> nextFlowElements);

    /**
     * 获取匹配的下级节点
     *
     * @param flowElement        流程节点
     * @param matchVariablesMap 流程变量
     *
     * @return 匹配的下级节点
     */
    List<FlowElement> getMatchNextElements(FlowElement flowElement, Map<String, Object> matchVariablesMap);

    /**
     * 获取流程定义信息
     *
     * @param procDefId 流程部署定义ID
     *
     * @return 流程定义信息
     */
    ProcessDefinition getProcessDefinitionById(String procDefId);

    /**
     * 通过流程定义Id获取流程的所有节点信息
     *
     * @param procDefId 流程定义Id
     *
     * @return 该流程定义Id的所有节点
     */
    Collection<FlowElement> getProcessAllElements(String procDefId);

    /**
     * 获取流程节点的扩展属性值
     *
     * @param procDefId           流程部署定义ID
     * @param flowElementId       流程节点Id
     *
     * @return 该流程节点的所有扩展属性集合
     */
    Map<String, List<ExtensionElement>> getExtensionElements(String procDefId, String flowElementId);

    /**
     * 获取流程节点的扩展属性值,如flowable:attributename="name"属性值
     *
     * @param procDefId      流程部署定义ID
     * @param flowElementId  流程节点Id
     * @param attributeName  属性名
     *
     * @return 该流程节点自定义属性列表
     */
    List<ExtensionElement> getCustomProperty(String procDefId, String flowElementId, String attributeName);

    /**
     * 根据扩展属性元素自定义属性名称以及键值，获取扩展节点
     *
     * @param elementMap           按自定义属性名称分组的扩展属性元素集合
     * @param namespace            扩展属性命名空间
     * @param flowableExtensionKey 扩展属性key值
     *
     * @return 该扩张属性键值的元素列表
     */
    List<ExtensionElement> getMyExtensionElementList(Map<String, List<ExtensionElement>> elementMap, String namespace, String flowableExtensionKey);

    /**
     * Reports its outcome in a CallResult instead of throwing, so callers must inspect the result.
     * GbpmProcessService.deleteDeployment has the same shape and takes the same kind of publish
     * record ID.
     */
    CallResult deleteFlowPublish(String flowPublishId);

    /**
     * Takes no flow or definition ID, so callers cannot narrow the returned MultiSignClassVo list
     * to one flow.
     */
    List<MultiSignClassVo> getMultiInstAssignee();

    /**
     * Returns ListenerClassVo entries and takes no arguments, like the task listener and carbon
     * copy lists below.
     */
    List<ListenerClassVo> getExecutionListenerList();

    /**
     * Returns the same ListenerClassVo type as getExecutionListenerList. Callers tell the two
     * lists apart only by which method they called.
     */
    List<ListenerClassVo> getTaskListenerList();

    /**
     * Carbon copy entries are returned as ListenerClassVo, the same type as the listener lists,
     * not a type of their own.
     */
    List<ListenerClassVo> getCarbonCopyList();

    /**
     * Builds String-keyed GbpmTbActivites entries from elements that are already collected.
     * flowVersion is a boxed Integer, so null is a possible argument. The method declares throws
     * Exception, so every caller must catch or rethrow it.
     */
    Map<String, GbpmTbActivites> getActivityMap(Collection<FlowElement> flowElements, String procDefId, String deployId, Integer flowVersion, String operator) throws Exception;

    /**
     * Looks a group up by its code rather than its ID. IGbpmTbFlowGroupService offers the same
     * lookup under the same name.
     */
    GbpmTbFlowGroup getFlowGroupByGroupCode(String groupCode);

    /**
     * Hands back an open InputStream. The caller should close it once the image has been read.
     */
    InputStream getFlowJpgDiagram(String procDefId);

    /**
     * Both parameters are Strings, in the order code then ID, matching
     * IGbpmTbFlowGroupService.isExistSame. Swapped arguments still compile, so keep that order at
     * call sites.
     */
    boolean isExistSameGroupCode(String groupCode, String groupId);
}
