/*
 * Answers questions about stored field metadata: whether an object has an IsDeleted field, and how
 * objects depend on each other through lookup fields. tableRelation loads the fields that
 * reference another object, builds a field-by-field adjacency matrix, records self-referencing
 * objects, and passes the matrix to getTableLevel, which assigns depth-first levels and prints the
 * highest level per api. Results go to standard output and are not returned.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataField;
import com.zalrelix.datadump.mapper.DataFieldMapper;
import com.zalrelix.datadump.service.DataFieldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 对象字段 服务实现类
 * </p>
 */
@Service
public class DataFieldServiceImpl extends ServiceImpl<DataFieldMapper, DataField> implements DataFieldService {

    /**
     * True when a data_field row with this api and the field IsDeleted exists; only the id column
     * is selected because presence alone matters.
     */
    @Override
    public Boolean hasDeleted(String api) {
        // 判断表是否有IsDeleted字段
        QueryWrapper<DataField> qw = new QueryWrapper<>();
        qw.eq("api", api).eq("field", "IsDeleted").select("id");
        DataField one = this.getOne(qw);
        return one != null;
    }

    @Override
    public void tableRelation() {
        QueryWrapper<DataField> queryWrapper = Wrappers.query();
        queryWrapper.lambda()
                // 类型为查找关系
                .isNotNull(DataField::getReferenceTo)
                // 关联对象不是空的
                .ne(DataField::getReferenceTo, "")
                .ne(DataField::getReferenceTo, "data_picklist")
                .ne(DataField::getReferenceTo, "RecordType");
        // Vertices are field rows, not objects, so an object with several lookup fields appears
        // several times.
        List<DataField> list = this.list(queryWrapper);
        // The matrix needs n*n ints; 1,000 fields make a million cells.
        int[][] connections = new int[list.size()][list.size()];
        // 自循环表
        List<String> owner = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                // An edge from i to j means field j points at the object that owns field i.
                // Example: if field 0 belongs to Account and field 3, on Contact, references
                // Account, connections[0][3] is 1.
                if (list.get(i).getApi().equals(list.get(j).getReferenceTo())) {
                    // On the diagonal a field points at its own object; owner gets one entry per
                    // such field, so an object can be listed more than once.
                    if (i == j) {
                        owner.add(list.get(i).getApi());
                    }
                    connections[i][j] = 1;
                } else {
                    connections[i][j] = 0;
                }
            }
        }
        getTableLevel(connections, list);
        System.out.println("自循环表：" + JSONObject.toJSONString(owner));
    }

    /**
     * Vertex 0 is the only start; with no rows there is nothing to level. Levels are depths in the
     * depth-first tree from vertex 0, and vertices not reachable from it stay at 0. An api with
     * several fields keeps the largest level among them.
     */
    public void getTableLevel(int[][] connections, List<DataField> list) {
        int n = connections.length;
        if (n == 0) {
            return;
        }
        int[] levels = new int[n];
        levels[0] = 0;
        // 从顶点0开始进行深度优先遍历
        // 是否访问过
        boolean[] visited = new boolean[n];
        Stack<Integer> stack = new Stack<>();
        stack.push(0);
        // 顶点0被访问
        visited[0] = true;
        while (!stack.isEmpty()) {
            // 当前顶点
            int curr = stack.peek();
            // 判断是否有邻接点
            boolean foundUnvisitedNeighbor = false;
            // Neighbours are tried in index order and only the first unvisited one is pushed per
            // step, so levels are depths in this traversal, not shortest paths.
            for (int i = 0; i < n; i++) {
                // 找到当前顶点的一个未访问过的邻接点
                if (connections[curr][i] == 1 && !visited[i]) {
                    foundUnvisitedNeighbor = true;
                    stack.push(i);
                    visited[i] = true;
                    // A child's level is its parent's plus one; a vertex first reached by a long
                    // path keeps that longer depth.
                    levels[i] = levels[curr] + 1;
                    break;
                }
            }
            // 如果没有未访问邻接点，出栈当前顶点
            if (!foundUnvisitedNeighbor) {
                stack.pop();
            }
        }
        Map<String,Integer> map=new HashMap<>();
        for (int i = 0; i < n; i++) {
            String api = list.get(i).getApi();
            Integer level = levels[i];
            if (map.get(api) !=null){
                if (map.get(api)<level){
                    map.put(api,level);
                }
            }else {
                map.put(api,level);
            }
        }
        // HashMap iteration gives no fixed print order.
        Set<String> keySet = map.keySet();
        for (String entry:keySet) {
            Integer mapValue = map.get(entry);
            System.out.println("表"+entry+"的层级是：" + mapValue);
        }
    }
}
