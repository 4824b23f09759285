/*
 * Builds one fixed claim record of photo-taking groups and steps in three forms: a nested Kotlin
 * map, an equivalent org.json object, and a reduced map with one group and one step. Each record
 * holds top-level identifiers, a title and a status, plus a groups list. Each group holds display
 * text, an optional flag and a steps list, and every step starts unfinished with an empty photos
 * list. createTestParams picks one of the two map forms and returns it in a mutable HashMap under
 * the key record, alongside a targetGroupIndex. Every call builds new collections, and nothing is
 * cached or shared between calls.
 */
package com.ixtatia.broadcast.claim

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state; every member is a builder function, so the object serves only as a namespace.
 */
object ClaimRecordMockData {

    /**
     * Returns the full record as read-only maps and lists: three groups with two, one and one
     * steps, four steps in all. Only the second group is optional. Only its single step allows
     * several photos, with a maxPhotoNumber of 3; every other step has maxPhotoNumber 1. The
     * declared value type is Any? although no entry here is null, so readers must cast each value,
     * for example the groups entry to a List of Maps.
     */
    fun getClaimRecordMap(): Map<String, Any?> {
        return mapOf(
            "id" to 12345,
            "type" to "claim_record",
            "claimId" to 888,
            "recordId" to 999,
            "title" to "车辆定损记录",
            "status" to "pending",
            "groups" to listOf(
                // Group 1: Front Damage
                mapOf(
                    "title" to "车头受损区域",
                    "titleEn" to "Front Damage",
                    "description" to "请拍摄车头受损情况",
                    "icon" to "car_front",
                    "isOptional" to false,
                    "steps" to listOf(
                        mapOf(
                            "title" to "车头全景",
                            "titleEn" to "Front Panorama",
                            "isFinished" to false,
                            "isMultiple" to false,
                            "maxPhotoNumber" to 1,
                            "activeIcon" to "camera_active",
                            "inactiveIcon" to "camera_inactive",
                            "examplePhotoName" to "https://picsum.photos/200/200?random=1",
                            "exampleDescription" to listOf(
                                "1. 请站在车辆正前方",
                                "2. 确保车牌清晰可见",
                                "3. 包含完整的保险杠区域"
                            ),
                            "photos" to emptyList<Any>()
                        ),
                        mapOf(
                            "title" to "左前大灯细节",
                            "titleEn" to "Left Headlight Detail",
                            "isFinished" to false,
                            "isMultiple" to false,
                            "maxPhotoNumber" to 1,
                            "activeIcon" to "detail_active",
                            "inactiveIcon" to "detail_inactive",
                            "examplePhotoName" to "https://picsum.photos/200/200?random=1",
                            "exampleDescription" to listOf(
                                "1. 近距离拍摄左前大灯",
                                "2. 清晰展示裂纹或划痕"
                            ),
                            "photos" to emptyList<Any>()
                        )
                    )
                ),
                // Group 2: Side Damage
                mapOf(
                    "title" to "侧面受损区域",
                    "titleEn" to "Side Damage",
                    "description" to "请拍摄车辆侧面受损情况",
                    "icon" to "car_side",
                    "isOptional" to true,
                    "steps" to listOf(
                        mapOf(
                            "title" to "左侧车门",
                            "titleEn" to "Left Door",
                            "isFinished" to false,
                            "isMultiple" to true,
                            "maxPhotoNumber" to 3,
                            "activeIcon" to "door_active",
                            "inactiveIcon" to "door_inactive",
                            "examplePhotoName" to "https://picsum.photos/200/200?random=1",
                            "exampleDescription" to listOf(
                                "1. 拍摄左侧车门整体",
                                "2. 如有多处划痕，请分别拍摄细节",
                                "3. 支持拍摄多张照片 (最多3张)"
                            ),
                            "photos" to emptyList<Any>()
                        )
                    )
                ),
                // Group 3: Others
                mapOf(
                    "title" to "其他补充",
                    "titleEn" to "Others",
                    "description" to "其他需要记录的地方",
                    "icon" to "others",
                    "isOptional" to false,
                    "steps" to listOf(
                        mapOf(
                            "title" to "行驶证/车架号",
                            "titleEn" to "VIN / License",
                            "isFinished" to false,
                            "isMultiple" to false,
                            "maxPhotoNumber" to 1,
                            "activeIcon" to "doc_active",
                            "inactiveIcon" to "doc_inactive",
                            "examplePhotoName" to "https://picsum.photos/200/200?random=1",
                            "exampleDescription" to listOf(
                                "1. 拍摄前挡风玻璃下的车架号",
                                "2. 或拍摄行驶证内页"
                            ),
                            "photos" to emptyList<Any>()
                        )
                    )
                )
            )
        )
    }

    /**
     * Builds the same record as getClaimRecordMap, key for key and value for value, but with
     * org.json types. Groups and steps become JSONObjects inside JSONArrays, and
     * exampleDescription and photos become JSONArrays instead of Lists. The two builders are kept
     * in step by hand, so a value changed in one is not reflected in the other.
     */
    @Throws(JSONException::class)
    fun getClaimRecordJson(): JSONObject {
        // apply returns its receiver, so the root object itself is the result once all the puts
        // below have run.
        return JSONObject().apply {
            put("id", 12345)
            put("type", "claim_record")
            put("claimId", 888)
            put("recordId", 999)
            put("title", "车辆定损记录")
            put("status", "pending")

            // Collects the three group objects in order and is attached to the root only at the
            // end, under groups.
            val groupsArray = JSONArray()
            
            // Group 1
            val group1 = JSONObject().apply {
                put("title", "车头受损区域")
                put("titleEn", "Front Damage")
                put("description", "请拍摄车头受损情况")
                put("icon", "car_front")
                put("isOptional", false)
                
                // Each group's apply block declares its own steps and step variables, so the
                // repeated names such as step1 do not clash across groups.
                val steps = JSONArray()
                val step1 = JSONObject().apply {
                    put("title", "车头全景")
                    put("titleEn", "Front Panorama")
                    put("isFinished", false)
                    put("isMultiple", false)
                    put("maxPhotoNumber", 1)
                    put("activeIcon", "camera_active")
                    put("inactiveIcon", "camera_inactive")
                    put("examplePhotoName", "https://picsum.photos/200/200?random=1")
                    // A JSONArray built from a Kotlin List keeps the list order, so the numbered
                    // hints stay in sequence 1, 2, 3.
                    put("exampleDescription", JSONArray(listOf("1. 请站在车辆正前方", "2. 确保车牌清晰可见", "3. 包含完整的保险杠区域")))
                    
                    // An empty array is stored rather than leaving the key out, so getJSONArray on
                    // photos yields a length of 0 instead of throwing.
                    val photos = JSONArray()
                    put("photos", photos)
                }
                // The order of insertion into steps sets each step's index: the panorama is step 0
                // and the headlight detail is step 1.
                steps.put(step1)
                
                val step2 = JSONObject().apply {
                    put("title", "左前大灯细节")
                    put("titleEn", "Left Headlight Detail")
                    put("isFinished", false)
                    put("isMultiple", false)
                    put("maxPhotoNumber", 1)
                    put("activeIcon", "detail_active")
                    put("inactiveIcon", "detail_inactive")
                    put("examplePhotoName", "https://picsum.photos/200/200?random=1")
                    put("exampleDescription", JSONArray(listOf("1. 近距离拍摄左前大灯", "2. 清晰展示裂纹或划痕")))
                    
                    val photos = JSONArray()
                    put("photos", photos)
                }
                steps.put(step2)
                put("steps", steps)
            }
            groupsArray.put(group1)

            // Group 2
            val group2 = JSONObject().apply {
                put("title", "侧面受损区域")
                put("titleEn", "Side Damage")
                put("description", "请拍摄车辆侧面受损情况")
                put("icon", "car_side")
                put("isOptional", true)
                
                val steps = JSONArray()
                val step1 = JSONObject().apply {
                    put("title", "左侧车门")
                    put("titleEn", "Left Door")
                    put("isFinished", false)
                    // This is the only step with isMultiple true, and it is paired with a
                    // maxPhotoNumber of 3 on the next line.
                    put("isMultiple", true)
                    put("maxPhotoNumber", 3)
                    put("activeIcon", "door_active")
                    put("inactiveIcon", "door_inactive")
                    put("examplePhotoName", "https://picsum.photos/200/200?random=1")
                    put("exampleDescription", JSONArray(listOf("1. 拍摄左侧车门整体", "2. 如有多处划痕，请分别拍摄细节", "3. 支持拍摄多张照片 (最多3张)")))
                    
                    val photos = JSONArray()
                    put("photos", photos)
                }
                steps.put(step1)
                put("steps", steps)
            }
            // Group order in the array follows these put calls, giving the same indices 0, 1 and 2
            // as the groups list of getClaimRecordMap.
            groupsArray.put(group2)
            
             // Group 3
             val group3 = JSONObject().apply {
                put("title", "其他补充")
                put("titleEn", "Others")
                put("description", "其他需要记录的地方")
                put("icon", "others")
                put("isOptional", false)
                
                val steps = JSONArray()
                val step1 = JSONObject().apply {
                    put("title", "行驶证/车架号")
                    put("titleEn", "VIN / License")
                    put("isFinished", false)
                    put("isMultiple", false)
                    put("maxPhotoNumber", 1)
                    put("activeIcon", "doc_active")
                    put("inactiveIcon", "doc_inactive")
                    put("examplePhotoName", "https://picsum.photos/200/200?random=1")
                    put("exampleDescription", JSONArray(listOf("1. 拍摄前挡风玻璃下的车架号", "2. 或拍摄行驶证内页")))
                    
                    val photos = JSONArray()
                    put("photos", photos)
                }
                steps.put(step1)
                put("steps", steps)
            }
            groupsArray.put(group3)

            // Completes the root with the same seven top-level keys as getClaimRecordMap: id,
            // type, claimId, recordId, title, status and groups.
            put("groups", groupsArray)
        }
    }

    /**
     * 简化版定损记录数据
     */
    fun getSimpleClaimRecordMap(): Map<String, Any?> {
        // Omits claimId and recordId at the top, icon on the group, and activeIcon, inactiveIcon,
        // examplePhotoName and exampleDescription on the step, so Map.get returns null for each of
        // them. It holds one group with one single-photo step, so the only group index present is
        // 0.
        return mapOf(
            "id" to 1,
            "type" to "claim_record",
            "title" to "简单测试",
            "status" to "pending",
            "groups" to listOf(
                mapOf(
                    "title" to "测试组",
                    "titleEn" to "Test Group",
                    "description" to "测试拍照流程",
                    "isOptional" to false,
                    "steps" to listOf(
                        mapOf(
                            "title" to "拍摄测试照片",
                            "titleEn" to "Test Photo",
                            "isFinished" to false,
                            "isMultiple" to false,
                            "maxPhotoNumber" to 1,
                            "photos" to emptyList<Any>()
                        )
                    )
                )
            )
        )
    }

    /**
     * 创建测试参数
     * @param targetGroupIndex 目标组索引
     * @param useSimpleData 是否使用简化数据
     */
    fun createTestParams(
        targetGroupIndex: Int = 0,
        useSimpleData: Boolean = false
    ): HashMap<String, Any> {
        // With useSimpleData false, the default, the full three-group record is selected.
        val record = if (useSimpleData) getSimpleClaimRecordMap() else getClaimRecordMap()
        // The index is stored unchanged beside the record. Groups exist at indices 0 to 2 in the
        // full record and only at 0 in the simple one.
        return hashMapOf(
            "record" to record,
            "targetGroupIndex" to targetGroupIndex
        )
    }
}
