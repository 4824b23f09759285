/*
 * Builds a test screen of four buttons in code, each of which launches ClaimCameraFlowActivity
 * with a different params map under "extra_params", then shows what comes back. Three buttons get
 * their params from ClaimRecordMockData.createTestParams with a start index and a boolean. The
 * fourth passes a hand-built two-entry map. Every launch goes through one launcher registered when
 * the activity is constructed, so every outcome lands in handleClaimCameraResult. That method
 * reads a serializable "result_data" map on success and shows a toast on cancel or any other
 * result code.
 */
package com.ixtatia.broadcast.claim

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.gson.Gson
import java.util.HashMap

/**
 * 理赔拍照测试Activity
 * 用于测试理赔拍照流程
 */
class ClaimCameraTestActivity : AppCompatActivity() {
    
    // 理赔拍照启动器
    private val claimCameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleClaimCameraResult(result.resultCode, result.data)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 创建简单的测试UI
        val layout = LinearLayoutCompat(this).apply {
            orientation = LinearLayoutCompat.VERTICAL
            // setPadding takes raw pixels, not dp, so the padding looks smaller on denser screens.
            setPadding(48, 48, 48, 48)
        }
        
        // 测试按钮1: 完整流程
        val btn1 = Button(this).apply {
            text = "测试完整理赔流程"
            setOnClickListener {
                startFullFlowTest()
            }
        }
        // btn1 sets no layoutParams, so it gets the layout's default params and no top margin. The
        // other buttons set full width and a 24-pixel top margin to space themselves below it.
        layout.addView(btn1)
        
        // 测试按钮2: 简化流程
        val btn2 = Button(this).apply {
            text = "测试简化流程"
            setOnClickListener {
                startSimpleFlowTest()
            }
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 24
            }
        }
        layout.addView(btn2)
        
        // 测试按钮3: 从第二组开始
        val btn3 = Button(this).apply {
            text = "从第二组开始 (侧面受损)"
            setOnClickListener {
                startFromGroup2Test()
            }
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 24
            }
        }
        layout.addView(btn3)
        
        // 测试按钮4: 单张拍照测试
        val btn4 = Button(this).apply {
            text = "单张拍照测试 (无流程)"
            setOnClickListener {
                startSinglePhotoTest()
            }
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 24
            }
        }
        layout.addView(btn4)
        
        
        setContentView(layout)
        
        supportActionBar?.title = "理赔拍照测试"
    }
    
    /**
     * 启动完整流程测试
     */
    private fun startFullFlowTest() {
        // Start index 0 with false. The group-two test differs only in passing 1, and the simple
        // test only in passing true.
        val params = ClaimRecordMockData.createTestParams(
            0, 
            false
        )
        
        val intent = Intent(this, ClaimCameraFlowActivity::class.java).apply {
            putExtra("extra_params", params)
        }
        // Launching through the registered launcher, not startActivity, is what routes the
        // returned code and data back to handleClaimCameraResult.
        claimCameraLauncher.launch(intent)
        
        Toast.makeText(this, "启动完整流程测试", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 启动简化流程测试
     */
    private fun startSimpleFlowTest() {
        val params = ClaimRecordMockData.createTestParams(
            0,
            true
        )
        
        val intent = Intent(this, ClaimCameraFlowActivity::class.java).apply {
            putExtra("extra_params", params)
        }
        claimCameraLauncher.launch(intent)
        
        Toast.makeText(this, "启动简化流程测试", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 从第二组开始测试
     */
    private fun startFromGroup2Test() {
        val params = ClaimRecordMockData.createTestParams(
            1,  // 从第二组开始
            false
        )
        
        val intent = Intent(this, ClaimCameraFlowActivity::class.java).apply {
            putExtra("extra_params", params)
        }
        claimCameraLauncher.launch(intent)
        
        Toast.makeText(this, "从第二组开始测试", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 单张拍照测试
     */
    private fun startSinglePhotoTest() {
        // Carries only a step title and description, with no start index or boolean like the other
        // three tests.
        val params = hashMapOf<String, Any>(
            "stepTitle" to "拍摄测试照片",
            "stepDescription" to "这是一个简单的拍照测试，不涉及完整流程"
        )
        
        val intent = Intent(this, ClaimCameraFlowActivity::class.java).apply {
            // hashMapOf returns a java.util.HashMap, which is Serializable, so this putExtra call
            // stores the map as a Serializable extra.
            putExtra("extra_params", params)
        }
        claimCameraLauncher.launch(intent)
        
        Toast.makeText(this, "启动单张拍照测试", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 处理理赔拍照结果
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleClaimCameraResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // On API 33 and up, the typed getSerializableExtra with HashMap::class.java is
                // used. Older versions use the untyped overload, which is deprecated, hence the
                // suppression. Either value is cast with as?, so null data, a missing extra or a
                // non-map value all become null.
                @Suppress("DEPRECATION")
                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    data?.getSerializableExtra("result_data", HashMap::class.java)
                } else {
                    data?.getSerializableExtra("result_data")
                } as? Map<String, Any?>
                
                // A null result here means RESULT_OK arrived without a readable map, and the code
                // reports that as no data rather than as a failure.
                if (result != null) {
                    // 显示结果
                    val gson = Gson()
                    // The dialog shows at most the first 500 characters of this JSON. For example,
                    // a 1200-character string shows 500 characters plus the truncation note, while
                    // the full text goes to the debug log under the tag ClaimCameraTest.
                    val json = gson.toJson(result)
                    
                    // 显示简略信息对话框
                    AlertDialog.Builder(this)
                        .setTitle("拍照完成")
                        .setMessage("返回数据:\n\n${json.take(500)}" + if (json.length > 500) "\n\n... (数据太长，已截断)" else "")
                        .setPositiveButton("确定") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                    
                    // Log 完整数据
                    Log.d("ClaimCameraTest", "Result: $json")
                } else {
                    Toast.makeText(this, "没有返回数据", Toast.LENGTH_SHORT).show()
                }
            }
            Activity.RESULT_CANCELED -> {
                Toast.makeText(this, "已取消拍照", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Any result code other than OK or CANCELED is not interpreted and is shown as its
                // raw number.
                Toast.makeText(this, "拍照失败: resultCode=$resultCode", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
