2蚊须洞
3/room.map,/tile0.png
48,d_l,11,3,,
49,d_l,12,7,,
83,5
F7
7
>
