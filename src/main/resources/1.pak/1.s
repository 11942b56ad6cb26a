2龙爪洞
3/boss1.map,/tile0.png
Dtrue
83,3
F5
7
9沉香,妖怪就藏在洞里，把它们全部打败！,0
>
