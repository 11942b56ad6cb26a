2天师洞
3/boss3.map,/tile0.png
Dtrue
83,7
F11
7
9神秘人物,天师老祖就在洞里，打败他！,1
>
