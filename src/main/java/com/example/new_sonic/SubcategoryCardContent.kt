/*
 * Draws one square subcategory tile with rounded corners inside the caller's Box. The tile shows a
 * cover image loaded from a URL, a vertical tint over that image, and the name pinned to the
 * bottom. A tap runs a SubcategoryCardTap built from the card's arguments. That handler passes
 * selectedIndex and index to setSelectedIndex, then reports the parent ID and the name to the
 * caller. The card keeps no state of its own, because the selection lives in the MutableState that
 * the caller passes in.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 子分类卡片：背景图片、渐变遮罩和底部的分类名称
 */
@Composable
internal fun BoxScope.SubcategoryCardContent(
    index: Int, //分类卡片索引
    onSubcategoryTap: (Int,String) -> Unit, // 分类卡片点击事件
    parentId: Int, //父分类ID
        categoryName: String, // 子分类名称
        selectedIndex: MutableState<Int>,// 已选索引
        categoryImageUrl: String,// 分类图片URL
    scaledFontSize: TextUnit// 分类文本大小
){
    // aspectRatio(1f) sets the height from the width the enclosing layout gives, so a 100dp-wide
    // cell gives a 100dp-tall card. Because clip comes before clickable, the touch ripple stays
    // inside the rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f) // 1:1比例
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = remember(index, onSubcategoryTap, parentId, categoryName) {
                // remember reuses one handler instance across recompositions and builds a new one
                // only when index, onSubcategoryTap, parentId or categoryName changes.
                SubcategoryCardTap(index,onSubcategoryTap,parentId, categoryName , selectedIndex)
            })
    ) {
        // Children of this Box are drawn in order, so the tint covers the image and the name is
        // drawn on top of both.
        Box(modifier = Modifier.fillMaxSize()) {
            // The image loads asynchronously from categoryImageUrl, and the empty_category
            // drawable is shown if loading fails. Crop scales the picture to cover the whole
            // square and cuts off what overflows.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(categoryImageUrl)
                    .error(R.drawable.empty_category) // 错误时显示默认图片
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // 上浅下深的半透明渐变遮罩
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0x44154A9A),
                                Color(0x81071934)
                            )
                        )
                    )
            )


            // 文本内容部分（水平居中）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter) // 底部居中
                    .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 16.dp)
            ) {
                // basicMarquee scrolls the name sideways only when it is wider than the padded
                // width, so a long name stays on one line and a short one stays still and centred.
                Text(
                    text = categoryName, // 子分类名字
                            style = TextStyle(
                                color = Color.White,  // 文字颜色设为白色
                                fontSize = scaledFontSize,  // 字体大小（可调整）
                                fontWeight = FontWeight.Bold,  // 字体粗细（Bold粗体/Normal正常）
                                textAlign = TextAlign.Center    // 文字居中对齐
                            ),
                    modifier = Modifier
                        .align(Alignment.Center) // 居中对齐
                        .basicMarquee() // 添加走马灯效果
                )
            }
        }
    }
}
